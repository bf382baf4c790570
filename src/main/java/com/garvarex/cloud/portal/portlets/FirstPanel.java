/*
 * Shows the portal's opening page. Init switches the UI to the portal theme and sets the holder as
 * content, then Build adds the product logo, only when the running model is SW510W, followed by a
 * "Version: ..." label built from Context.version. Attaching and detaching both make the global
 * navigation menu visible.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.portal.zImage;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

public class FirstPanel extends zPortlet {
    private static final long serialVersionUID = 1L;

    Panel panel_holder;
    VerticalLayout content;

    zTelyCloudPortalUI mainui = (zTelyCloudPortalUI) ui;

    Component vspacetop;
    Component vspacebottom;
    Label     label_intro;
    Image     image_product;
    Label     label_version;

    public FirstPanel() {
        setStyleName("borderless");
        ShowTitlebar(false);

        setSizeUndefined();
        setWidth("100%");
        setHeight("100%");

        panel_holder = new Panel();
        panel_holder.addStyleName("borderless");
        panel_holder.setSizeFull();
        panel_holder.setHeightUndefined();

        panel_holder.setContent(content = new VerticalLayout());
        content.setMargin(true);
        content.setSizeUndefined();
        content.setWidth("100%");
        content.setHeight("100%");
    }

    @Override
    public void Init() {
        //Use the portal theme
        ui.setTheme("ztelycloud_default");

        setContent(panel_holder);
        Build();
    }

    void Build() {
        // set the spacing in the holder
        content.setSpacing(true);

        //Logo
        if (Context.model == Product.Model.SW510W) {
	        // The local variable hides the image_product field, so the field stays unset.
	        Image image_product = zImage.GetStaticImage("product-512x100.png");
	        image_product.setWidth(512, Sizeable.Unit.PIXELS);
	        image_product.setHeight(100, Sizeable.Unit.PIXELS);
	        content.addComponent(image_product);
        }

        //The version text
        content.addComponent(label_version = new Label());
        label_version.setValue(String.format("Version: %s", Context.version));
    }
    @Override
    public void onAttach() {
        // Attaching and detaching both set the menu to visible, so leaving this page does not hide
        // it.
        mainui.globalnavigationmenu.setVisible(true);
    };

    @Override
    public void onDetach() {
        mainui.globalnavigationmenu.setVisible(true);
    };
}
