/*
 * Builds the EDID settings view: a table showing which EDID each of the two outputs reports, and a
 * table with one combo box per input for choosing the EDID profile that input uses. The
 * constructor lays out the holder and Init fills the input, output and profile lists before Build
 * creates both panels and the refresh worker, so Init must run before the portlet is attached. The
 * save button writes changed selections to the device state as one-based values, and while
 * attached the worker re-reads the output EDIDs every five seconds. Combo item ids are zero-based
 * indexes into edidList, so the captions and the stored values depend on the order of that list.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zThread;

import java.util.ArrayList;
import java.util.Vector;

public class EDIDPanel extends zPortlet
{
    private static final long serialVersionUID = 1L;
    final boolean DEBUG = false;

    Panel panelHolder;
    VerticalLayout content;
    zTelyCloudPortalUI mainui;
    RefreshWorker refreshWorker = null;

    final String edidStr = "EDID";
    final String spaceStr = " ";
    final String saveStr = "Save";
    final String cancelStr = "Cancel";
    final String unknStr = "Unknown";
    final String emptyStr = "";
    final String notConnStr = "Not Connected";
    final String defaultStr = "Default";
    final String notSelectedStr = "Default";
    final String savedStr = "Saved";
    final String nodeInputBaseStr = "features/edid/inputs/";
    final String nodeOutputBaseStr = "features/edid/outputs/";
    /**
     * Init's loop over inputList reads a combo box for every name, so inputList must not hold more
     * entries than numInputs.
     */
    int numInputs = 4; // default number of inputs - overridden in the constructor
    int numOutputs = 2; //default number of outputs - overridden in the constructor
    final int firstAvSlot = 2;
    final int numEdidSlots = 13;

    // Output EDID configuration
    Panel edidCaption;
    HorizontalLayout layoutEdidCaption;
    Label labelEdidCaption;
    String outputStr = "Output";
    String outputEdidStr = outputStr + spaceStr + edidStr;
    String memEdidStr = "EDID Memory";

    zPanel panelOutput;
    VerticalLayout layoutEdidForm;
    TextField textEdidPage;
    Panel panelEDIDCaption;
    Panel panelInputCaption;

    VerticalLayout layoutPanelOutputs;
    Table tableOutputs;

    Button buttonSaveOut;
    Label labSaveOut;
    Button buttonRefresh;

    // Input EDID configuration
    String inputStr = "Input";
    String edidSelStr = "EDID Selection";
    Panel panelInputs;
    FormLayout layoutInputsForm;

    VerticalLayout layoutPanelInputs;
    Table tableInputs;

    Button buttonSaveIn;

    Vector<String> inputList;
    Vector<String> outputNameList;
    int savedOutputCount = 0;
    ArrayList<ComboBox> edidSelCBoxList;
    ArrayList<String> edidList;
    ArrayList<Label> inputLabel;
    int intProfileCount = 0;

    /**
     * Captured once when the panel is created; most methods below call Context.devicestate
     * directly instead.
     */
    final DeviceState ds = Context.devicestate;

    private HorizontalLayout layoutSave;
    private HorizontalLayout layoutSaveIn;
    private Label labSaveIn;
    private Button buttonRefresIn;

    /**
     * Set to false here and not changed anywhere in this class.
     */
    private boolean needsSaveOut = false;

    public EDIDPanel()
    {
        // The ui field comes from zPortlet; the cast lets the save handler call Lock, Push and
        // Unlock on the portal UI.
        mainui = (zTelyCloudPortalUI) ui;

        setStyleName("borderless");
        ShowTitlebar(false);

        setSizeUndefined();
        setWidth("100%");
        setHeight("100%");

        panelHolder = new Panel();
        panelHolder.setSizeFull();

        panelHolder.setContent(content = new VerticalLayout());
        content.setMargin(true);

        content.setSizeUndefined();
        content.setWidth("100%");
        // Four inputs, which matches the four names Init adds to inputList.
        numInputs     = 5 - 1;       // number of configurable inputs on the device
        numOutputs    = 2;           // number of outputs on the device
    }

    @Override
    public void Init()
    {
        inputList = new Vector<String>(numInputs);
        inputList.add("USB-C");
        inputList.add("DP");
        inputList.add("HDMI 3");
        inputList.add("HDMI 4");

        outputNameList = new Vector<String>();
        outputNameList.add("HDMI");
        outputNameList.add("HDBaseT");

        // built-in EDID profiles
        edidList = new ArrayList<String>();
        edidList.add("ATL 4K60 2CH");
        edidList.add("ATL 4K30 2CH");
        edidList.add("ATL 4K30 4:4;4 2CH");
        edidList.add("ATL 1920x1200p60 2CH");
        edidList.add("ATL 1920x1080P 2CH");
        edidList.add("ATL 1600x900p@60 2CH");
        edidList.add("ATL 1366x768@p60 2CH");
        edidList.add("ATL 1280x800p60 2CH");
        edidList.add("ATL 1280x720P 2CH");
        edidList.add("ATL 1024x768p60 2CH");
        edidList.add("ATL 800x600p60 2CH");

        // Set to 11 here, before any output EDIDs are appended, so it counts only the built-in
        // profiles.
        intProfileCount = edidList.size();

        // add the current HDMI EDID, if available
        String hdmiEdid = Context.devicestate.getOutputEdid("HDMI");
        if (!hdmiEdid.equals(unknStr))
        {  edidList.add(hdmiEdid); }

        // add the current HDBaseT EDID, if available
        String hdbasetEdid = Context.devicestate.getOutputEdid("HDBaseT");
        if (!hdbasetEdid.equals(unknStr))
        {  edidList.add(hdbasetEdid); }

        // Set before Build so that the holder is already the portlet content when the panels are
        // added to it.
        setContent(panelHolder);
        Build();
    }

    public void Build()
    {
        int panelwidth = 450;   // The panel width in pixels
        // set the spacing in the holder
        content.setSpacing(true);

        buildOutputPanel();

        buildInputPanel();

        ConfigureWidgets();

        // The worker is only created here; onAttach starts it, so Build must have run before the
        // portlet is attached.
        refreshWorker = new RefreshWorker();
    }

    void buildOutputPanel()
    {
        int panelWidth = 450;   // The panel width in pixels

        // create a main vertical layout for the EDID panel
        content.addComponent(panelOutput = new zPanel(edidStr));
        panelOutput.setContent(layoutEdidForm = new VerticalLayout());
        panelOutput.setSizeUndefined();
        panelOutput.setWidth(panelWidth, Sizeable.Unit.PIXELS);

        layoutEdidForm.setSpacing(true);
        layoutEdidForm.setMargin(true);

        layoutEdidForm.addComponent(panelEDIDCaption = new Panel("<B>" + edidStr +
                                                                " (Extended Display Identification Data) " + "</B>"));
        panelEDIDCaption.setStyleName("borders");
        panelEDIDCaption.setCaptionAsHtml(true);
        panelEDIDCaption.setContent(layoutPanelOutputs = new VerticalLayout());
        layoutPanelOutputs.setMargin(false);
        layoutPanelOutputs.setSpacing(true);
        layoutPanelOutputs.setMargin(true);

        // The Output column holds the output name and the "Output EDID" column holds either the
        // reported EDID or "Not Connected".
        layoutPanelOutputs.addComponent(tableOutputs = new Table());
        tableOutputs.setSizeFull();
        tableOutputs.setImmediate(true);
        tableOutputs.setNullSelectionAllowed(false);
        tableOutputs.setSelectable(false);
        tableOutputs.addContainerProperty(outputStr, String.class, null);
        tableOutputs.addContainerProperty(outputStr + " " + edidStr, String.class, null);

        if (Context.devicestate.getOutputState("HDMI"))
        {
            // Item ids 1 and 2 are fixed here, and QueryOutputs looks the rows up by these same
            // ids.
            tableOutputs.addItem(new Object[] { outputNameList.elementAt(0), Context.devicestate.getOutputEdid("HDMI") }, 1);
        }
        else
        {
            tableOutputs.addItem(new Object[] { outputNameList.elementAt(0), "Not Connected" }, 1);
        }
        if (Context.devicestate.getOutputState("HDBaseT"))
        {
            tableOutputs.addItem(new Object[] { outputNameList.elementAt(1), Context.devicestate.getOutputEdid("HDBaseT") }, 2);
        }
        else
        {
            tableOutputs.addItem(new Object[] { outputNameList.elementAt(1), "Not Connected" }, 2);
        }

        tableOutputs.setColumnAlignment(outputStr, Table.Align.CENTER);
        tableOutputs.setColumnAlignment(outputStr + " " + edidStr, Table.Align.CENTER);
        tableOutputs.setColumnExpandRatio(outputStr, 1.0f);
        tableOutputs.setColumnExpandRatio(outputStr + " " + edidStr, 1.0f);
        // A page length of numOutputs shows both rows without a scrollbar.
        tableOutputs.setPageLength(numOutputs);
    }


    void buildInputPanel()
    {
        int panelWidth = 450;   // The panel width in pixels
        //
        // Create the input panel caption
        //
         layoutEdidForm.addComponent(panelInputCaption = new Panel("<B> Inputs  </B>"));
         panelInputCaption.setStyleName("borders");
         panelInputCaption.setCaptionAsHtml(true);
         panelInputCaption.setContent(layoutPanelInputs = new VerticalLayout());
         layoutPanelInputs.setMargin(true);
         layoutPanelInputs.setSpacing(true);

         // create the table that will have as many row as inputs on the device
         layoutPanelInputs.addComponent(tableInputs = new Table());
         tableInputs.setStyleName("striped");
         tableInputs.addStyleName("ztable");
         tableInputs.setSizeFull();

         tableInputs.setNullSelectionAllowed(false);

         tableInputs.setSelectable(false);
         tableInputs.setMultiSelect(false);
         tableInputs.setImmediate(true);

         // add the columns for each input
         tableInputs.addContainerProperty("input", Label.class, emptyStr, inputStr, null, null);
         tableInputs.addContainerProperty("selection", ComboBox.class, emptyStr, "Selection", null, null);

         tableInputs.setSizeFull();
         tableInputs.setColumnAlignment("input", Table.Align.CENTER);
         tableInputs.setColumnAlignment("selection", Table.Align.CENTER);
         tableInputs.setColumnAlignment("index", Table.Align.CENTER);
         tableInputs.setColumnExpandRatio("input", (float) 1);
         tableInputs.setColumnExpandRatio("selection", (float) 1);
         tableInputs.setPageLength(numInputs);

         edidSelCBoxList = new ArrayList<ComboBox>();
         for (int i = 0; i < numInputs; i++)
         {
             edidSelCBoxList.add(new ComboBox());
             edidSelCBoxList.get(i).setWidth("100%");
             edidSelCBoxList.get(i).setHeight(100, Sizeable.Unit.PERCENTAGE);
             edidSelCBoxList.get(i).setInvalidAllowed(false);
             edidSelCBoxList.get(i).setTextInputAllowed(false);
             edidSelCBoxList.get(i).setNullSelectionAllowed(false);
             // Fourteen visible entries hold the whole list, which has at most 13 profiles (11
             // built in plus up to two output EDIDs).
             edidSelCBoxList.get(i).setPageLength(14);

             // fill the combobox with the edid profiles
            Object itemId = null;
            int itemCounter = 0;
            // The item id is the profile's position in edidList, and its caption is the profile
            // name. For example, id 0 is "ATL 4K60 2CH".
            for (String item : edidList)
            {
                itemId = edidSelCBoxList.get(i).addItem(itemCounter);
                edidSelCBoxList.get(i).setItemCaption(itemCounter++, item);
            }

            // The stored value is one-based, so it is turned into an item id by subtracting one.
            // For example, a stored 3 selects id 2, "ATL 4K30 4:4;4 2CH", and a stored 0 selects
            // id 4, "ATL 1920x1080P 2CH".
            int edid = Context.devicestate.GetInputEdid(i);
            edidSelCBoxList.get(i).select(edid == 0 ? 4 : edid - 1); // a stored 0 falls back to profile 4
        }

        Label objLabel = null;
        Object objComboBox = null;

        int i = 0;
        for (String input : inputList)
        {
            String str = inputList.get(i);
            objLabel = new Label(str);
            objLabel.setStyleName("center");
            objComboBox = edidSelCBoxList.get(i);
            // Row ids start at 1, so input 0 is row 1.
            tableInputs.addItem(new Object[] {objLabel, objComboBox}, i + 1);
            i++;
        }
        layoutPanelInputs.addComponent(tableInputs);
        tableInputs.setPageLength(numInputs);

        layoutPanelInputs.addComponent(layoutSaveIn = new HorizontalLayout());
        layoutSaveIn.setSizeFull();
        layoutSaveIn.setSpacing(true);
        layoutSaveIn.addComponent(buttonSaveIn = new Button(saveStr));
        layoutSaveIn.addComponent(labSaveIn = new Label("    " + savedStr));
        labSaveIn.setVisible(false);

        buttonRefresIn = new Button("Refresh");
        layoutSaveIn.addComponent(buttonRefresIn);
        layoutSaveIn.setComponentAlignment(buttonRefresIn, Alignment.MIDDLE_RIGHT);

        buttonRefresIn.setVisible(false);

        buttonSaveIn.addClickListener(new Button.ClickListener()
        {
            @Override
            public void buttonClick(Button.ClickEvent event)
            {
                // The button is hidden while the loop runs and shown again afterwards. The "Saved"
                // label is hidden first so that it appears again after this save.
                String execStr = emptyStr;
                boolean toSave = false;
                buttonSaveIn.setVisible(false);

                if (labSaveIn != null && labSaveIn.isVisible())
                {  labSaveIn.setVisible(false); }

                toSave = true;

                for (int i = 0; i < EDIDPanel.this.numInputs; i++)
                {
                    // The selected item id plus one gives the one-based value the device state
                    // stores. For example, item 4 becomes 5, so an input whose stored value was 0
                    // is written as 5 on its first save.
                    int currentSel = (int)edidSelCBoxList.get(i).getValue() + 1;    // the current Selection
                    int ival = Context.devicestate.GetInputEdid(i);  // the stored value

                    Context.log.info("Comparing input: " + i + " stored value: " + ival + " Selected: " + currentSel);
                    // Only inputs whose selection differs from the stored value are written.
                    if (ival != currentSel)
                    {  Context.devicestate.SetInputEdid(i, currentSel); }
                }

                buttonSaveIn.setVisible(true);
                labSaveIn.setVisible(true);
                // Work sleeps for five seconds and then hides the "Saved" label. The UI is locked
                // around the change and pushed, so the change reaches the browser from outside a
                // request.
                zEvent.Action disable_save = new zEvent.Action()
                {
                    @Override
                    public void Work()
                    {
                        try
                        {
                            Thread.currentThread().sleep(5000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        // lock the UI
                        mainui.Lock();
                        EDIDPanel.this.labSaveIn.setVisible(false);  // hide the save message
                        mainui.Push();

                        // unlock the ui
                        mainui.Unlock();
                    }
                };
                disable_save.Execute();

            }
        });
    }

    private String SendQueryCommand(String outStr)
    {
        // Returns "Not Connected" without sending any command when the output is disconnected.
        // Otherwise it sends "EDIDQuery mem1" for "HDMI" or "EDIDQuery mem2" for any other name,
        // and returns the trimmed reply.
        String queryStr = emptyStr;
        String resQry = "Unknown";
        int idx = outStr.equals("HDMI") ? 1 : 2;

        if (Context.devicestate.getOutputState(outStr))
        {
            queryStr = String.format("EDIDQuery mem%d", idx);
            Command_InternalCommand cmd = new Command_InternalCommand(queryStr);

            resQry = cmd.execute(null, null);
            resQry = resQry.trim();
        }
        else
        {  resQry = notConnStr; }

        return resQry;
    }

    /**
     * The command string carries the output number, for example "GetOutputState 1" for output 1,
     * and the reply is returned untrimmed.
     */
    private String SendGetOutputStateCommand(int output)
    {
        // GetOutputState 1
        String queryStr = String.format("GetOutputState %d", output);
        Command_InternalCommand cmd = new Command_InternalCommand(queryStr);
        String res = cmd.execute(null, null);

        return res;
    }

    private String SendCopyCommand(String output)
    {
        //EDIDCopy1 mem2;   EDIDCopy2 mem1;
        int memSlot = 0, out = 0;
        String copyStr = emptyStr;

        // For "HDMI" this sends "EDIDCopy2 mem1"; for any other name it sends "EDIDCopy1 mem2".
        if (output.equals("HDMI"))
        {  out = 2; memSlot = 1; }
        else
        {  out = 1; memSlot = 2; }
        copyStr = String.format("EDIDCopy%d mem%d", out, memSlot);
        Command_InternalCommand cmd = new Command_InternalCommand(copyStr);
        String res = cmd.execute(null, null);

        return res;
    }

    private String SendMSetCommandDef(int memSlot)
    {
        String setStr = String.format("EDIDMSet%d default", memSlot);
        Command_InternalCommand cmd = new Command_InternalCommand(setStr);
        String res = cmd.execute(null, null);

        return res;
    }

    private String SendMSetCommandStatus(int memSlot)
    {
        String setStr = String.format("EDIDMSet%d stat", memSlot);
        Command_InternalCommand cmd = new Command_InternalCommand(setStr);
        String res = cmd.execute(null, null);

        return res;
    }

    private String SendMSetCommandInternal(int input, int internal)
    {
        // For example, input 1 with internal 12 sends "EDIDMSet1 int12".
        String setStr = String.format("EDIDMSet%d int%d", input, internal);  // EDIDMset1 int12 - for input 1
        Command_InternalCommand cmd = new Command_InternalCommand(setStr);
        String res = cmd.execute(null, null);

        return res;
    }

    void ConfigureWidgets()
    {
    }

    /**
     * Stores each input's choice under the dictionary path "features/edid/inputs/<index>". The
     * trailing slash is cut from the base and put back by the format string.
     */
    void SaveInput()
    {
        // features/edid/inputs/[inputnumber]
        String inputpath = nodeInputBaseStr.substring(0, nodeInputBaseStr.length() - 1);
        for (int i = 0; i < numInputs; i++)
        {
            // The value is found by caption rather than by item id. If two entries share a
            // caption, the first one's index is used; if the caption is missing from edidList,
            // indexOf gives -1 and 0 is written.
            String currProf = edidSelCBoxList.get(i).getItemCaption(edidSelCBoxList.get(i).getValue());
            int currLbIdx = edidList.indexOf(currProf);
            String path = String.format("%s/%d", inputpath, i);
            // The stored value is one-based, as the save button writes it: item 0 is stored as 1
            Context.dictionary.WriteInt(path, currLbIdx + 1);
        }
    }

    @Override
    public void onAttach()
    {
        super.onAttach();  Context.log.info("Starting EDID refresh thread");
        // Assumes Init has already created the worker. onDetach checks for null, but this line
        // does not.
        refreshWorker.Start();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();  Context.log.info("Stopping EDID refresh thread");
        if (refreshWorker != null)
        {  refreshWorker.Stop(false); }
    }

    /**
     * Rows are looked up by the ids 1 and 2 set in buildInputPanel, and a missing row is skipped.
     * A connected output that reports "Unknown" keeps whatever value its row already shows.
     */
    void QueryOutputs()
    {
        Item item = tableOutputs.getItem(1); // HDMI output

        // update the value for HDMI output EDID, if available
        String hdmiEdid = Context.devicestate.getOutputEdid("HDMI");
        if (Context.devicestate.getOutputState("HDMI"))
        {
            if (!hdmiEdid.equals(unknStr) && item != null)
            {  item.getItemProperty(outputStr + " " + edidStr).setValue(hdmiEdid); }
        }
        else
        {
            if (item != null)
            {  item.getItemProperty(outputStr + " " + edidStr).setValue(notConnStr); }
        }

        item = tableOutputs.getItem(2); // HDBaseT output
        // update the value for HDBaseT output EDID, if available
        String hdbasetEdid = Context.devicestate.getOutputEdid("HDBaseT");
        if (Context.devicestate.getOutputState("HDBaseT"))
        {
            if (!hdbasetEdid.equals(unknStr) && item != null)
            {  item.getItemProperty(outputStr + " " + edidStr).setValue(hdbasetEdid); }
        }
        else
        {
            if (item != null)
            {  item.getItemProperty(outputStr + " " + edidStr).setValue(notConnStr); }
        }
    }

    /**
     * Maps each stored value to an item id the same way buildInputPanel does, and sets a combo box
     * only when the two differ.
     */
    void QueryInputEdids()
    {
        for (int i = 0; i < numInputs; i++)
        {
            int storedValue = Context.devicestate.GetInputEdid(i);  // the stored value
            storedValue = storedValue == 0 ? 4 : storedValue - 1;  // as a zero-based item id, as in buildInputPanel
            int selectedValue = (int)edidSelCBoxList.get(i).getValue();

            if (storedValue != selectedValue)
                edidSelCBoxList.get(i).setValue(storedValue);
        }
    }

    /**
     * The loop runs until Stop is requested. Each pass locks the UI, updates the output rows,
     * pushes the change and unlocks, then sleeps five seconds.
     */
    class RefreshWorker extends zThread
    {
        @Override
        public void Work()
        {
            while (!ShouldStop())
            {
                ui.Lock();
                QueryOutputs();
                ui.push();
                ui.Unlock();

                zSleep(5000);
            }
        }
    }
}
