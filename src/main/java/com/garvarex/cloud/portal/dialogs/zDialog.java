/*
 * Hosts a zPortlet in a Vaadin window and links the two: the constructor creates the window and
 * stores itself in portlet.dialog. Show or ShowModal calls Display, which applies the window flags
 * and copies the portlet's caption and size. Display then runs portlet.Init(), puts the portlet's
 * content into the window and adds the window to the UI. Focus on the window calls
 * portlet.onFocus, and closing the window calls portlet.onDetach; Close removes the window under
 * the UI lock.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.event.FieldEvents;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

public class zDialog 
{
    /**
     * Read from UI.getCurrent() when the dialog is constructed, so a zDialog has to be created on
     * a thread where Vaadin has set the current UI, such as a request thread.
     */
    protected zTelyCloudPortalUI ui = (zTelyCloudPortalUI)UI.getCurrent();
    public Window window;
    protected zPortlet portlet;

    private final FieldEvents.FocusListener focusListener = new FieldEvents.FocusListener() { public void focus(FieldEvents.FocusEvent event) { portlet.onFocus(); } };
    private final Window.CloseListener closeListener = new Window.CloseListener()
    {
            public void windowClose(Window.CloseEvent e) { portlet.onDetach(); }
    };

    protected boolean draggable;
    protected boolean closable;
    protected boolean resizable;
    protected boolean opaque;
    protected boolean footer;

    public zDialog(zPortlet portlet)
    {
        this.portlet = portlet;
        window = new Window();
        portlet.dialog = this;
        draggable = true;
        closable = true;
        opaque = true;
        footer = false;
    }
    
    /**
     * Unlike the first constructor, this one leaves opaque and footer at Java's default of false.
     */
    public zDialog(zPortlet portlet, boolean draggable, boolean closeable, boolean resizeable)
    {
            this.portlet = portlet;
            window = new Window();
            portlet.dialog = this;
            this.draggable = draggable;
            this.closable = closeable;
            this.resizable = resizeable;
    }
    
    public void SetSizeUndefined()
    {
            window.setSizeUndefined();
    }
    
    public void SetSize(String width, String height)
    {
            window.setWidth(width);
            window.setHeight(height);
    }
    
    public zDialog ShowModal()
    {
            zDialog retval = Display(true);
            
            // This size is applied after Display, so it replaces the size copied from the portlet.
            if (portlet.dialog_undefinedheight)
                    window.setSizeUndefined();
            else
                    SetSize("400px", "175px");
            
            return retval;
    }

    public zDialog ShowModal(String width, String height)
    {
            zDialog retval = Display(true);
            window.setWidth(width);
            window.setHeight(height);
            return retval;

    }

    public zDialog Show()
    {
            return Display(false);
    }

    zDialog Display(boolean modal)
    {
            window.setStyleName("zdialog");
            window.setDraggable(draggable);
            window.setClosable(closable);
            window.setResizable(resizable);
            window.setModal(modal);
            // Caption and size are read from the portlet before Init runs, e.g. the 400-pixel
            // width DialogUploadFile sets in its constructor.
            window.setCaption(portlet.getCaption());
            window.setWidth(portlet.getWidth(), portlet.getWidthUnits());		
            window.setHeight(portlet.getHeight(), portlet.getHeightUnits());
            window.center();
            // Init runs before getContent, so any layout it sets is the one the window receives.
            portlet.Init();
            window.setContent(portlet.getContent());
            ui.addWindow(window);
            SetAttachments();
            
            //listener for gui deactivation or activation
            window.removeFocusListener(focusListener);
            window.addFocusListener(focusListener);
            
            return this;
    }

    public void Close()
    {
            // A dialog may close from a background thread (an upload's end): under the session
            // lock, then pushed to the browser
            ui.Lock();
            try {
                    // The finally block releases the lock even if removal throws, and the push
                    // runs only after unlocking.
                    ui.removeWindow(window);
            } finally {
                    ui.Unlock();
            }
            ui.Push();
    }

    public void SetDraggable(boolean value)
    {
            draggable = value;
    }

    public void SetCloseable(boolean value)
    {
            closable = value;
    }

    public void SetResizeable(boolean value)
    {
            resizable = value;
    }

    public void SetOpaque(boolean value)
    {
            opaque = value;
    }
    
    void SetAttachments()
    {
            portlet.onAttach();
             
            // Uses the same remove-then-add step as the focus listener, so onDetach runs once per
            // close even after repeated Display calls.
            window.removeCloseListener(closeListener);
            window.addCloseListener(closeListener);
    }
}
