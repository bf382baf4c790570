/*
 * Shows a signal-quality indicator by swapping the composition root among five preloaded images,
 * from graph0 for the weakest to graph4 for the strongest, starting at graph0. getQualityString
 * maps a value to a matching text label using the same thresholds, for values in the range 0 to 1.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.garvarex.cloud.portal.zImage;
import com.garvarex.cloud.portal.zUI;

public class SignalQuality extends CustomComponent
{
HorizontalLayout layout;
Image res0,res1,res2,res3,res4;
zUI ui;

public SignalQuality()
{
// The current UI must be a zUI, or this cast throws.
ui=(zUI)UI.getCurrent();
Init();
}

void Init()
{
layout=new HorizontalLayout();
layout.setSizeUndefined();
layout.setMargin(true);

// Signal quality indicator
res0=zImage.GetStaticImage("components/quality/graph0_small.png");
res1=zImage.GetStaticImage("components/quality/graph1_small.png");
res2=zImage.GetStaticImage("components/quality/graph2_small.png");
res3=zImage.GetStaticImage("components/quality/graph3_small.png");
res4=zImage.GetStaticImage("components/quality/graph4_small.png");

setCompositionRoot(res0);
}

public void setValue(double value)
{
// For example 0.5 is above .37 but not above .62, so res2 is shown. Anything at or below .12,
// negatives included, shows res0, and values above 1.0 match no branch and leave the current
// image.
if(value<=.12) { setCompositionRoot(res0); }
else if(value<=.37) { setCompositionRoot(res1); }
else if(value<=.62) { setCompositionRoot(res2); }
else if(value<=.87) { setCompositionRoot(res3); }
else if(value<=1.0) { setCompositionRoot(res4); }
}

public String getQualityString(double value)
{
// Stays empty for values above 1.0, since no branch matches; 0.9 gives High and 0.1 gives Low.
String qualityString = "";

if(value<=.12) { qualityString = "Low"; }
else if(value<=.37) { qualityString = "Medium Low"; }
else if(value<=.62) { qualityString = "Medium"; }
else if(value<=.87) { qualityString = "Medium High"; }
else if(value<=1.0) { qualityString = "High"; }

return qualityString;
}

}
