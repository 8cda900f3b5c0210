/*
 * Supplies drawing images backed by a D3DSharedSurface for one session. It creates the surface on
 * first request and drops it when the requested size or the target screen changes. Each getImage
 * is paired with releaseImages, which finishes rendering so the surface is synchronized and
 * reported to the host. The static initializer touches the AWT toolkit and then calls a native
 * hook before any surface is made.
 */
package mono.android;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;

public class D3DImageFactory implements IImageProvider
{
    String sessionID;
    /**
     * -1 means no particular screen, so a new surface falls back to the default device.
     */
    int screenID = -1;
    D3DSharedSurface surface;
    
    public D3DImageFactory (String sessionID)
    {
        this.sessionID = sessionID;
    }
    
    public BufferedImage getImage(int width, int height)
    {
        // A size change discards the old surface, and a fresh one is built below at the new size.
        if (surface != null && (surface.getWidth () != width || surface.getHeight () != height))
            dispose();
        if (surface == null)
            surface = new D3DSharedSurface(sessionID,width,height,screenID);
        return surface.beginRendering();
    }
    
    public void displayChanged(int screenID)
    {
        // No need of re-creating the surface if it didn't change
        if (screenID == this.screenID)
            return;
        
        HostProcessConnection.logInfo(String.format("Changing screen to %d",screenID));
        
        // Only the id is stored here; a surface for the new screen is built on the next getImage.
        this.screenID = screenID;
        
        if (surface != null) {
            // If the designer screen has changed then the shared surface gets disposed
            dispose ();
        }
    }
    
    public void dispose()
    {
        surface.dispose();
        surface = null;
    }
    
    public void releaseImages()
    {
        if(surface != null)
            surface.finishRendering ();
    }
    
    /**
     * Builds a throwaway surface on the default screen only to check for a Direct3D configuration;
     * no native surface is created because ensureAcceleratedBackend is never reached.
     */
    public boolean canBeUsed()
    {
        return (new D3DSharedSurface(null,0,0,-1)).canBeUsed();
    }
    
    static {
        // Touch the AWT toolkit before hooking the Direct3D initialization
        Toolkit.getProperty("foo", "bar");
        
        hijackD3DInitialization();
    }   
        
    static native boolean hijackD3DInitialization();
}
