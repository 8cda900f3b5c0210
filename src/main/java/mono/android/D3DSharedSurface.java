/*
 * Wraps an AWT Direct3D volatile image of fixed size and mirrors it into a natively created shared
 * surface whose handle is sent to the host process. beginRendering lazily sets up both and returns
 * a 1x1 BufferedImage that reports the surface size and whose graphics draw into the volatile
 * image. finishRendering copies the volatile image into the shared surface through the AWT render
 * queue and reports the handle. dispose frees the native surface once, and later calls do nothing.
 */
package mono.android;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import sun.awt.Win32GraphicsDevice;
import sun.awt.image.SunVolatileImage;
import sun.java2d.d3d.D3DGraphicsConfig;
import sun.java2d.d3d.D3DRenderQueue;
import sun.java2d.d3d.D3DSurfaceData;
import sun.java2d.pipe.BufferedOpCodes;
import sun.java2d.pipe.RenderBuffer;
import sun.java2d.pipe.hw.AccelSurface;

public class D3DSharedSurface
{
    String sessionId;
    final int width, height;
    boolean disposed;
    int screenID;
    /**
     * True once ensureAcceleratedBackend has built the native shared surface; prevents building it
     * twice.
     */
    boolean hasSurface;
    /**
     * Native pointer from createSharedSurface; reset to 0 by dispose.
     */
    long surfaceStoragePtr;
    long surfaceHandle;
    GraphicsDevice screenDevice;
    GraphicsConfiguration screenConfiguration;
    BufferedImage underlyingImage;
    VolatileImage acceleratedBackingImage;
    
    public D3DSharedSurface(String sessionId, int width, int height, int screenID)
    {
        this.sessionId = sessionId;
        this.width=  width;
        this.height = height;
        this.screenID = screenID;
        
        // Identify the screen device we need to setup onto
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Only Win32 devices expose a screen number; if none matches or screenID is -1, the
        // default device is used.
        if (screenID != -1)
        {
            for (GraphicsDevice d : env.getScreenDevices())
                if (d instanceof Win32GraphicsDevice && ((Win32GraphicsDevice)d).getScreen() == screenID)
                {
                    screenDevice = d;
                    break;
                }
        }
        if (screenDevice == null)
            screenDevice = env.getDefaultScreenDevice();
    }
    
    public boolean canBeUsed()
    {
        // True when the device's default configuration is the Direct3D one, which the cast in
        // ensureAcceleratedBackend depends on.
        return this.screenDevice.getDefaultConfiguration() instanceof D3DGraphicsConfig;
    }

    void ensureAcceleratedBackend()
    {
        if (hasSurface)
            return;
        
        // Ask the AWT device for the default configuration for that display
        screenConfiguration = this.screenDevice.getDefaultConfiguration();
        // Opaque image backed by a render-target texture
        acceleratedBackingImage = ((D3DGraphicsConfig)screenConfiguration).createCompatibleVolatileImage(width,height,VolatileImage.OPAQUE,AccelSurface.RT_TEXTURE);
        
        // Glue the AWT Direct3D API with our own in order to set a shared surface
        long d3dDevice = getD3DDevice();
        // The device pointer is read from the volatile image just created, so that image must
        // exist first; augmentDevice runs before the shared surface is made on that device.
        augmentDevice(d3dDevice);
        surfaceStoragePtr = createSharedSurface(d3dDevice,width,height);
        // This sharing handle is what finishRendering later reports to the host.
        surfaceHandle = getSharingHandleForSurface(surfaceStoragePtr);
        hasSurface = true;
    }

    public int getWidth()
    {
        return width;
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public BufferedImage beginRendering()
    {
        if (disposed)
           return null;
        
        if (underlyingImage == null)
        {
            // Ensure we have a surface
            ensureAcceleratedBackend();
            
            // Width and height are overridden to report the surface size even though the pixel
            // buffer is 1x1; drawing through createGraphics goes to the volatile image when one
            // exists.
            underlyingImage = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB) {
                public Graphics2D createGraphics() {
                    // Creates a graphics pointing to the volatile image
                    VolatileImage vi = getVolatileImage();
                    if (vi != null)
                        return vi.createGraphics();
                    else
                        return super.createGraphics();
                }
                
                public int getWidth() {
                    return width;
                }
                
                public int getHeight() {
                    return height;
                }
            };
        }
        
        return underlyingImage;
    }

    public void finishRendering()
    {
        if (disposed)
            return;

        // Before beginRendering has created the backing image there is nothing to sync.
        if (acceleratedBackingImage == null) {
            return;
        }

        // Synchronize our own backing surface
        
        long d3dDevice = getD3DDevice();
        long d3dSurface =  getD3DSurface();
        // Copied to a local so the lambda uses the pointer read now rather than the field at the
        // time it runs.
        long localSurfaceStorage = surfaceStoragePtr;

        D3DRenderQueue rq = D3DRenderQueue.getInstance();
        // Holding the queue lock keeps other AWT rendering from slipping in between the queued op
        // code and the native sync; unlock runs in finally even if the sync throws.
        rq.lock();
        try {
            // Room for the single 4-byte op code written next.
            rq.ensureCapacity(4);
                           
            // Queue the AWT SYNC op code ahead of the surface sync
            RenderBuffer buffer = rq.getBuffer();
            buffer.putInt(BufferedOpCodes.SYNC);

            // Flushes the queued commands, including the SYNC op code, and then runs the native copy
            // from the volatile image into the shared surface.
            rq.flushAndInvokeNow(() -> syncSurface(d3dDevice,d3dSurface,localSurfaceStorage));
        } finally {
            rq.unlock ();
        }
        
        // Inform consuming host of the shared surface change 
        HostProcessConnection.reportIndirectRendering(sessionId,surfaceHandle);
    }
    
    /**
     * Creates the backend on demand, so calling this before beginRendering still yields a handle.
     */
    public long getSharingHandle()
    {
        ensureAcceleratedBackend();       
        return surfaceHandle;
    }
    
    public void dispose()
    {
        if (disposed)
            return;
        
        // Set first so repeated calls return at once, and so beginRendering and finishRendering
        // stop doing work.
        disposed = true;
        
        // Dispose the shared surface
        if (hasSurface)
        {
            if (surfaceStoragePtr != 0)
                disposeSharedSurface(surfaceStoragePtr);
            surfaceStoragePtr = 0;
            hasSurface = false;
        }

        // Flushing releases the volatile image's resources.
        if(acceleratedBackingImage != null)
            acceleratedBackingImage.flush();
    }
    
    VolatileImage getVolatileImage()
    {
        if (acceleratedBackingImage == null)
            return null;
        
        // Restores the image if the system discarded it; its earlier drawing is then gone and must
        // be redone.
        if (acceleratedBackingImage.contentsLost())
            acceleratedBackingImage.validate(screenConfiguration);
        return acceleratedBackingImage;
    }
    
    private D3DSurfaceData getSurfaceData()
    {
        if (acceleratedBackingImage == null)
            return null;  
        else
            return (D3DSurfaceData)((SunVolatileImage) getVolatileImage()).getDestSurface();
    }
    
    private long getD3DDevice()
    {
        // 0 means no device while the backing image does not exist yet.
        if (acceleratedBackingImage == null)
            return 0;
        else {
            // Native Direct3D device resource
            return getSurfaceData().getNativeResource(100);
        }
    }
    
    private long getD3DSurface()
    {
        if (acceleratedBackingImage == null)
            return 0;
        else
            // Native Direct3D surface resource
            return getSurfaceData().getNativeResource(AccelSurface.RT_TEXTURE);
    }
    
    /**
     * Native entry points; the long values are raw native pointers or handles passed through
     * unchanged.
     */
    private static native long createSharedSurface(long d3dDevice, int width, int height);
    
    private static native long getSharingHandleForSurface(long surfaceStoragePtr);
    
    private static native void syncSurface(long d3dDevice,long d3dSurface, long sharedSurfaceStoragePtr);
    
    private static native void disposeSharedSurface(long surfaceStoragePtr);
    
    private static native void augmentDevice(long d3dDevice);
}
