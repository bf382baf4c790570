/*
 * Static and instance helpers for a Vaadin UI: spacer components, file, external and in-memory
 * resources, images, cookies and error messages. File paths resolve under WEB-INF of the servlet
 * base directory, so those calls need a current Vaadin service. Cookie reads use the request being
 * handled, and cookie writes go through BrowserCookie; values are URL-encoded on write and decoded
 * on read. The cookie methods are instance methods, as is the Error class.
 */
package com.garvarex.tools;

import com.vaadin.server.ErrorMessage;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.UUID;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.digest.DigestUtils;
import org.vaadin.viritin.util.BrowserCookie;

public class zVaadin {
    
    public static Component VerticalSpacer(int height)
    {
        Component retval = null;
        
        if(height >= 0)
        {
            // A negative height returns null; otherwise the result is an empty layout 1 pixel wide
            // and height pixels tall.
            retval = new VerticalLayout();
            retval.setWidth(1.0f,Sizeable.Unit.PIXELS);
            retval.setHeight(height,Sizeable.Unit.PIXELS);
	}

        return retval;
    }
    
    public static Component HorizontalSpacer(int width)
    {
        Component retval = null;
        
        if(width >= 0)
        {
            // The label's content is one HTML non-breaking space and its width is the given
            // pixels; a negative width returns null.
            retval = new Label("&nbsp;",ContentMode.HTML);
            retval.setWidth(width,Sizeable.Unit.PIXELS);
	}

        return retval;
    }	    
    
    public static FileResource GetFileResource(String assetpathname)
    {
        FileResource resource = null;
        
        if(assetpathname != null)
        {
            // Works only where VaadinService.getCurrent() is set; the asset path is appended under
            // WEB-INF after a forward slash.
            String basepath = VaadinService.getCurrent().getBaseDirectory().getAbsolutePath();
            resource = new FileResource(new File(basepath+"/WEB-INF/" + assetpathname));
            // Cache time 0 keeps the browser from reusing an old copy of the file.
            resource.setCacheTime(0);
        }
        
        return resource;
    }

    public static String GetFilePath(String assetpathname)
    {
        String retval = null;
        
        if(assetpathname != null)
        {
            String basepath = VaadinService.getCurrent().getBaseDirectory().getAbsolutePath();
            retval = basepath + "/WEB-INF/" + assetpathname;
        }

        return retval;
    }
    
    public static ExternalResource GetExternalResource(String assetpath)
    {
        ExternalResource resource = null;
        
        if(assetpath != null)
        {
            resource = new ExternalResource(assetpath);
        }
        
        return resource;
    }
    
    public static Image GetExternalImage(String assetpath)
    {
        Image image = null;
        
        if(assetpath != null)
        {
            image = new Image(null, GetExternalResource(assetpath));
        }
        
        return image;
    }
    
    public static Image GetStaticImage(String host, String contextpath, String assetpath)
    {
        Image image = null;
        
        if(assetpath != null)
        {
            // The URL is plain concatenation with nothing between host and contextpath, so
            // contextpath should be empty or start with "/". A null assetpath returns null.
            image = GetExternalImage("http://"+host+contextpath+"/static/images/"+assetpath);
        }
        
        return image;
    }

    public static Resource GetStringResource(String content)
    {        
        // Uses the platform default charset. getStream returns a fresh stream over the data on
        // every call.
        final byte[] stringData = content.getBytes();
 
        StreamResource.StreamSource ss = new StreamResource.StreamSource()
        {
            private static final long serialVersionUID = 8337866232702077402L;
            
            @Override
            public InputStream getStream() {
                return new BufferedInputStream(new ByteArrayInputStream(stringData));
            }
        };
 
        // The name is the SHA-1 hex of the bytes, so equal content always gets the same file name.
        // content must not be null.
        String filename = String.format("%s.html", DigestUtils.shaHex(stringData));
        
        Resource res = new StreamResource(ss,filename);
        
        return res;
    }
    

    public Cookie GetCookie(String name)
    {
        // Outside a request, getCurrentRequest is null and the method returns null; when several
        // cookies match, the first one wins.
        VaadinRequest request = VaadinService.getCurrentRequest();
        if (request != null)
        {
            Cookie[] cookies = request.getCookies();
            if (cookies != null)
            {
                for (Cookie cookie : cookies)
                {
                    if (name.equals(cookie.getName()))
                    {
                        return cookie;
                    }
                }
            }
        }
        return null;
    }

    public String GetCookieValue(String name)
    {
        String retval = "";
        
        Cookie mycookie = GetCookie(name);

        if (mycookie != null)
        {
            retval = mycookie.getValue();
        }
        
        // A missing cookie decodes to "". Decoding undoes the URL encoding that SaveCookie
        // applies, so a value round-trips unchanged.
        try {
            retval = URLDecoder.decode(retval, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not going to happen - UTF-8 is always supported
        }
        
        return retval;
    }    

    public void SaveCookie(String name, String value, int expireinseconds) {

        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not going to happen - UTF-8 is always supported
        }
        
        // An empty context path becomes "/", so the cookie covers every path on the host.
        String path = Context.contextpath; 
        if(path.isEmpty())
        {
            path = "/";
        }
        
        // Kept by the browser for expireinseconds; 0 deletes the cookie
        BrowserCookie.setCookie(name, value, path, LocalDateTime.now().plusSeconds(expireinseconds));
    }
    
    public void EraseCookie(String name)
    {
        // Writes an empty value with zero lifetime, using the same path and encoding rules as
        // SaveCookie.
        this.SaveCookie(name, "", 0);
    }

    public static class zStreamFromByteArray implements StreamResource.StreamSource {
        private static final long serialVersionUID = -6778592939042773028L;
        // Your supplied resource image as byte array
        byte[] imagearray;
        ByteArrayOutputStream buffer = null;

        public zStreamFromByteArray(byte[] imagearray)
        {
            this.imagearray = imagearray;
        }
        
        @Override
        public InputStream getStream() {
            // Return your resource as stream
            ByteArrayInputStream retval = null;
            
            // Each call copies the array into a new buffer and returns a new stream over that
            // copy, so every read starts at byte 0. The buffer field holds only the latest copy.
            buffer = new ByteArrayOutputStream( );
 
            try {
                buffer.write(imagearray);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            retval = new ByteArrayInputStream(buffer.toByteArray());
            
            return retval;
        }
    }

    public static Image GetImageFromArray(byte[] imagearray)
    {
        Image image = null;
        
        if(imagearray != null)
        {
            StreamResource.StreamSource imagesource = new zStreamFromByteArray(imagearray);
            // A random UUID names the resource, so two images made from equal arrays still get
            // distinct names.
            String fakefilename = UUID.randomUUID().toString();
            StreamResource resource = new StreamResource(imagesource, fakefilename);

            image = new Image("", resource);
        }

        // Only a null array reaches this point without an image; the message goes to standard
        // output.
        if(image == null)
            System.out.println("bad image?");
        
        return image;
    }
    
    /**
     * A non-static inner class, so it needs an enclosing zVaadin instance. The HTML is passed
     * through as given, and null falls back to "Error!".
     */
    public class Error implements ErrorMessage {

        String errorhtml;
        
        public Error(String html)
        {
            this.errorhtml = html;
        }
        
        @Override
        public ErrorLevel getErrorLevel() {
            return ErrorLevel.ERROR;
        }

        @Override
        public String getFormattedHtmlMessage() {
            
            if(errorhtml != null)
                return errorhtml;
            else
                return "Error!";
                
        }
    }

    /**
     * Gives the same message as the Error class without needing a zVaadin instance, using an
     * anonymous class that captures the string.
     */
    public static ErrorMessage Error(final String htmlmessage)
    {
        final String errorhtml = htmlmessage;
        
        ErrorMessage verrormessage = new ErrorMessage()
        {
            @Override
            public String getFormattedHtmlMessage() {
            
                if(errorhtml != null)
                    return errorhtml;
                else
                    return "Error!";
                
            }

            @Override
            public ErrorLevel getErrorLevel() {
                return ErrorLevel.ERROR;
            }
        };

        return verrormessage;
    }
    
}
