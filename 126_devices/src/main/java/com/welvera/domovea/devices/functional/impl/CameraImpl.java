/*
 * Exposes a camera's video, still image, directional move, zoom, stream profile, recording and
 * preset capabilities by forwarding each call to the OSGi service of the matching interface
 * registered for this device. Reads go through runServiceByFilter, which picks the service whose
 * device.uid property equals this camera's uid and returns the closure's value. Actions with no
 * result go through withDeviceClassObject. The wrappers check a capability flag first and return
 * null or do nothing when it is off, and they wrap checked IOException and InvalidSyntaxException
 * into CameraException with a per-operation code. fireConfigurationKeysChanged is the refresh
 * point: it recomputes one flag per capability from hasDeviceClassObject, reloads the preset limit
 * and rebuilds the cached CameraMediaConfiguration, publishing changes through fireUpdatedValue.
 */
package com.welvera.domovea.devices.functional.impl;

import static com.welvera.domovea.devices.enums.CameraExceptionEnum.*;

import com.welvera.domovea.devices.exceptions.CameraException;
import com.welvera.domovea.devices.objects.CameraMediaConfiguration;
import com.welvera.domovea.devices.objects.CameraStreamProfile;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.cameras.da.items.ImageProvider;
import com.zalnoren.mbs.services.cameras.da.items.MoveActuator;
import com.zalnoren.mbs.services.cameras.da.items.PresetsProvider;
import com.zalnoren.mbs.services.cameras.da.items.ProfilesProvider;
import com.zalnoren.mbs.services.cameras.da.items.Record;
import com.zalnoren.mbs.services.cameras.da.items.RecordActuator;
import com.zalnoren.mbs.services.cameras.da.items.VideoProvider;
import com.zalnoren.mbs.services.cameras.da.items.ZoomActuator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Adds the per-capability operations on top of AbstractCameraImpl. The flags isVideo, isImage and
 * the others, cameraMediaConfiguration, distantAddress, distantPort, distantEnabled, bundleContext
 * and logger are not declared here and are read and written as inherited state.
 */
public class CameraImpl extends AbstractCameraImpl
{
    //
    // Internal parameters
    //
    @PropertyOption(name = "maxPresetsCount", isPersistable = false)
    protected int maxPresetsCount;

    /**
     * Constructor called by the factories.
     *
     * @param pFunctionalItemUid    uid       unique identifier of the functional item
     * @param pConfigurationContext context    configuration context of the functional item
     * @param pFactory              factory   reference to the auto-filled factory that handles the functional item
     */
    protected CameraImpl (final String pFunctionalItemUid,
                          final Map<String, ?> pConfigurationContext,
                          final ExtendedFunctionalItemFactory<?> pFactory)
    {
        // Passes every argument straight to the superclass and sets no state of its own, so
        // maxPresetsCount keeps its value until setMaxPresetsCount is called from
        // fireConfigurationKeysChanged.
        super (pFunctionalItemUid, pConfigurationContext, pFactory);
    }

    //
    // Video provider
    private void setIsVideo (final boolean newValue)
    {
        // Stores the video capability flag computed in fireConfigurationKeysChanged; the change
        // event is fired only when the value differs, so repeated refreshes with unchanged
        // capabilities publish nothing.
        logInfo ("setIsVideo({})", newValue);
        if (newValue != this.isVideo)
        {
            // The old value is captured before the field is overwritten so that fireUpdatedValue
            // can report both the new and the previous state.
            final boolean oldValue = this.isVideo;
            this.isVideo = newValue;
            fireUpdatedValue ("isVideo", this.isVideo, oldValue);
        }
    }

    /**
     * Returns the provider's video format names, or null when getIsVideoAndOnline is false;
     * setCameraMediaConfiguration treats that null as "skip the rebuild".
     */
    String[] getVideoFormats ()
    {
        logDebug ("getVideoFormats", new Object[]
                {});

        String[] result = null;

        if (getIsVideoAndOnline ())
        {
            try
            {
                // The provider's IOException is converted inside nestedGetVideoFormats, so only
                // the filter's InvalidSyntaxException can reach the catch below.
                result = runServiceByFilter (VideoProvider.class,
                                             (VideoProvider videoProvider) -> nestedGetVideoFormats (videoProvider));
            }
            catch (InvalidSyntaxException e)
            {
                // The helper always throws a CameraException with PROPERTIES_REFRESH_IO, so after
                // a syntax failure the return below is never reached.
                throwFireConfigurationKeysChangedInvalidSyntaxException ("getVideoFormats", e);
            }
        }

        return result;
    }

    /**
     * Catches the provider's checked IOException here so that the closure passed to
     * runServiceByFilter declares none; the helper it calls always throws, so null is returned
     * only if the provider itself returns null.
     */
    private String[] nestedGetVideoFormats (VideoProvider pVideoProvider)
    {
        String[] result = null;
        try
        {
            result = pVideoProvider.getVideoFormats ();
        }
        catch (IOException e)
        {
            throwFireConfigurationKeysChangedIOException ("nestedGetVideoFormats", e);
        }

        return result;
    }

    /**
     * Same pattern as getVideoFormats, for protocol names: null when video is unavailable or
     * offline, CameraException with PROPERTIES_REFRESH_IO on a filter syntax failure.
     */
    String[] getVideoProtocols ()
    {
        logDebug ("getVideoProtocols", new Object[]
                {});

        String[] result = null;

        if (getIsVideoAndOnline ())
        {
            try
            {
                result = runServiceByFilter (VideoProvider.class,
                                             (VideoProvider videoProvider) -> nestedGetVideoProtocols (videoProvider));
            }
            catch (InvalidSyntaxException e)
            {
                throwFireConfigurationKeysChangedInvalidSyntaxException ("getVideoProtocols", e);
            }
        }

        return result;
    }

    /**
     * Closure body for getVideoProtocols; the provider's IOException leaves through the
     * refresh-code helper rather than as a checked exception.
     */
    private String[] nestedGetVideoProtocols (VideoProvider pVideoProvider)
    {
        String[] result = null;
        try
        {
            result = pVideoProvider.getVideoProtocols ();
        }
        catch (IOException e)
        {
            throwFireConfigurationKeysChangedIOException ("nestedGetVideoProtocols", e);
        }

        return result;
    }

    /**
     * Returns the flat resolution array for one video format, as consumed by
     * buildAvailableResolutions. The null check comes before the availability test, so a null
     * format throws even when the camera is offline, whereas a non-null format on an offline
     * camera just yields null.
     */
    int[] getVideoResolutions (final String pFormat)
    {
        logDebug ("getVideoResolutions({})", pFormat);

        int[] result = null;
        final String methodName = "getVideoResolutions";

        if (pFormat == null)
        {
            // fail fast
            final String msg = "Camera.getVideoResolutions called with null value input for pFormat.";
            throw new CameraException (GET_VIDEO_RESOLUTIONS_NULL, getClass ().getSimpleName (), methodName, msg);
        }

        try
        {
            if (getIsVideoAndOnline ())
            {
                // pFormat is effectively final, which lets the lambda capture it; the provider is
                // queried with the same format string the caller passed.
                result = runServiceByFilter (VideoProvider.class, (final VideoProvider pVideoProvider) -> nestedGetVideoResolutions (pVideoProvider, pFormat));
            }
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException raised during the lookup or by the provider is reported
            // under GET_VIDEO_RESOLUTIONS_ILLEGAL with the original exception kept as cause.
            final String msg = String.format ("Camera.getVideoResolutions threw an IllegalArgumentException with message: %s", e.getMessage ());
            throw new CameraException (GET_VIDEO_RESOLUTIONS_ILLEGAL, getClass ().getSimpleName (), methodName, msg, e);
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.getVideoResolutions threw an InvalidSyntaxException with message: %s", e.getMessage ());
            // A filter syntax failure is reported under the same GET_VIDEO_RESOLUTIONS_IO code
            // that the closure uses for provider I/O failures.
            throw new CameraException (GET_VIDEO_RESOLUTIONS_IO, getClass ().getSimpleName (), methodName, msg, e);
        }

        return result;
    }

    /**
     * Closure body for getVideoResolutions; unlike the format and protocol helpers it reports I/O
     * failures with the resolution-specific code instead of PROPERTIES_REFRESH_IO.
     */
    private int[] nestedGetVideoResolutions (final VideoProvider pVideoProvider,
                                             final String pFormat)
    {
        int[] result = null;
        try
        {
            result = pVideoProvider.getVideoResolutions (pFormat);
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedGetVideoResolutions threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (GET_VIDEO_RESOLUTIONS_IO, getClass ().getSimpleName (), "nestedGetVideoResolutions", msg, e);
        }
        return result;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getVideoURL (final boolean pProxy,
                               final Map<String, String> pProps)
    {
        // The result stays null when video is unavailable or offline, when the provider URL cannot
        // be parsed, or when a proxied URL is requested but distant access is disabled or has no
        // address.
        logDebug ("getVideoURL({}, {})", pProxy, pProps);

        String result = null;

        if (getIsVideoAndOnline ())
        {
            URI vanillaURI = null;
            try
            {
                // The provider is always asked for the direct URL; the proxied form is built
                // locally below from its path, query and fragment.
                vanillaURI = new URI (getVideoURLFromDco (false, pProps)); // the URL corresponding to the camera will always be non proxy
            }
            catch (URISyntaxException e)
            {
                final String msg = String.format ("Camera.getVideoURL threw a URISyntaxException with message: %s", e.getMessage ());
                // A malformed provider URL is only logged, so the caller gets null instead of an
                // exception.
                logger.error (msg, e);
            }

            if (vanillaURI != null)
            {
                if (!pProxy)
                {
                    // proxy is false, we just route it back
                    result = vanillaURI.toString ();
                }
                else
                {
                    // we need to route via proxy

                    // only if distant Enabled
                    if (this.distantEnabled && this.distantAddress != null)
                    {
                        // attempt to find scheme
                        String distantAdressWithProtocol = null;
                        if (this.distantAddress.contains ("://"))
                        {
                            distantAdressWithProtocol = this.distantAddress;
                        }
                        else
                        {
                            distantAdressWithProtocol = vanillaURI.getScheme () + "://" + this.distantAddress;
                        }

                        // distant address and port, followed by path, query and fragment of the vanilla URL
                        result = String.format ("%s:%d%s", distantAdressWithProtocol, this.distantPort, vanillaURI.getPath ());

                        if (vanillaURI.getQuery () != null)
                        {
                            result += "?" + vanillaURI.getQuery ();
                        }

                        if (vanillaURI.getFragment () != null)
                        {
                            result += "#" + vanillaURI.getFragment ();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Called by {@link CameraImpl#getVideoURL(boolean, Map)}. Not supposed to be used externally.
     */
    String getVideoURLFromDco (final boolean pProxy,
                               final Map<String, String> pProps)
    {
        // Package-private helper for getVideoURL. pProps first goes through
        // addDefaultProfileIfMissing, and the provider receives the map that call returns rather
        // than the caller's map.
        logDebug ("getVideoURLFromDco({}, {})", pProxy, pProps);

        String result = null;
        final String methodName = "getVideoURLFromDco";

        if (getIsVideoAndOnline ())
        {
            try
            {
                final Map<String, String> actualProperties = addDefaultProfileIfMissing (pProps);
                // actualProperties is a separate final local so the lambda can capture it.
                result = runServiceByFilter (VideoProvider.class, (final VideoProvider pVideoProvider) -> nestedGetVideoURL (pVideoProvider, pProxy, actualProperties));
            }
            catch (IllegalArgumentException e)
            {
                // IllegalArgumentException is mapped to GET_VIDEO_URL_ILLEGAL and
                // InvalidSyntaxException below to GET_VIDEO_URL_IO, the same code the closure uses
                // for provider I/O errors.
                final String msg = String.format ("Camera.getVideoURLFromDco threw an IllegalArgumentException with message: %s", e.getMessage ());
                throw new CameraException (GET_VIDEO_URL_ILLEGAL, getClass ().getSimpleName (), methodName, msg, e);
            }
            catch (InvalidSyntaxException e)
            {
                final String msg = String.format ("Camera.getVideoURLFromDco threw an InvalidSyntaxException with message: %s", e.getMessage ());
                throw new CameraException (GET_VIDEO_URL_IO, getClass ().getSimpleName (), methodName, msg, e);
            }
        }

        return result;
    }

    /**
     * Closure body for getVideoURLFromDco; passes the proxy flag and the completed properties to
     * the provider unchanged and converts its IOException into GET_VIDEO_URL_IO.
     */
    private String nestedGetVideoURL (final VideoProvider pVideoProvider,
                                      final boolean pProxy,
                                      final Map<String, String> actualProperties)
    {
        String result = null;
        try
        {
            result = pVideoProvider.getVideoURL (pProxy, actualProperties);
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedGetVideoURL threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (GET_VIDEO_URL_IO, getClass ().getSimpleName (), "nestedGetVideoURL", msg, e);
        }
        return result;
    }

    //
    // Image provider
    private void setIsImage (final boolean newValue)
    {
        // Stores the still image capability flag; like the other capability setters it fires an
        // update only on an actual change.
        logInfo ("setIsImage({})", newValue);

        if (newValue != this.isImage)
        {
            final boolean oldValue = this.isImage;
            this.isImage = newValue;
            fireUpdatedValue ("isImage", this.isImage, oldValue);
        }
    }

    /**
     * Returns the provider's image format names, or null when getIsImageAndOnline is false; each
     * returned name is later passed to getImageResolutions by setCameraMediaConfiguration.
     */
    String[] getImageFormats ()
    {
        logDebug ("getImageFormats", new Object[]
                {});

        String[] result = null;

        if (getIsImageAndOnline ())
        {
            try
            {
                result = runServiceByFilter (ImageProvider.class,
                                             (final ImageProvider pImageProvider) -> nestedGetImageFormats (
                                                     pImageProvider));
            }
            catch (InvalidSyntaxException e)
            {
                // The helper always throws, so a syntax failure never produces a null result here.
                throwFireConfigurationKeysChangedInvalidSyntaxException ("getImageFormats", e);
            }
        }

        return result;
    }

    /**
     * Closure body for getImageFormats; provider I/O failures are reported with the
     * PROPERTIES_REFRESH_IO code.
     */
    private String[] nestedGetImageFormats (ImageProvider pImageProvider)
    {
        String[] result = null;
        try
        {
            result = pImageProvider.getImageFormats ();
        }
        catch (IOException e)
        {
            throwFireConfigurationKeysChangedIOException ("nestedGetImageFormats", e);
        }

        return result;
    }

    /**
     * Same pattern as getImageFormats, for protocol names.
     */
    String[] getImageProtocols ()
    {
        logDebug ("getImageProtocols", new Object[]
                {});

        String[] result = null;

        if (getIsImageAndOnline ())
        {
            try
            {
                result = runServiceByFilter (ImageProvider.class,
                                             (final ImageProvider pImageProvider) -> nestedGetImageProtocols (
                                                     pImageProvider));
            }
            catch (InvalidSyntaxException e)
            {
                throwFireConfigurationKeysChangedInvalidSyntaxException ("getImageProtocols", e);
            }
        }

        return result;
    }

    /**
     * Closure body for getImageProtocols; converts the provider's IOException through the
     * refresh-code helper.
     */
    private String[] nestedGetImageProtocols (ImageProvider pImageProvider)
    {
        String[] result = null;
        try
        {
            result = pImageProvider.getImageProtocols ();
        }
        catch (IOException e)
        {
            throwFireConfigurationKeysChangedIOException ("nestedGetImageProtocols", e);
        }

        return result;
    }

    /**
     * Wrapper for {@link ImageProvider#getImageResolutions(String)}; the parameter {@code pFormat} <b>is not</b> merely here to ensure the method is called with the right parameters. The
     * returned result depends on the value of pFormat.
     */
    int[] getImageResolutions (final String pFormat)
    {
        // As with getVideoResolutions, a null format is rejected before the image capability is
        // checked, and an unavailable or offline camera yields null.
        logDebug ("getImageResolutions({})", pFormat);

        int[] result = null;
        final String methodName = "getImageResolutions";

        if (pFormat == null)
        {
            // fail fast
            final String msg = "Camera.getImageResolutions called with null value input for pFormat.";
            throw new CameraException (GET_IMAGE_RESOLUTIONS_NULL, getClass ().getSimpleName (), methodName, msg);
        }

        try
        {
            if (getIsImageAndOnline ())
            {
                // pFormat is captured by the lambda and forwarded to the provider unchanged.
                result = runServiceByFilter (ImageProvider.class, (final ImageProvider pImageProvider) -> nestedGetImageResolutions (pImageProvider, pFormat));
            }
        }
        catch (IllegalArgumentException e)
        {
            final String msg = String.format ("Camera.getImageResolutions threw an IllegalArgumentException with message: %s", e.getMessage ());
            throw new CameraException (GET_IMAGE_RESOLUTIONS_ILLEGAL, getClass ().getSimpleName (), methodName, msg, e);
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.getImageResolutions threw an InvalidSyntaxException with message: %s", e.getMessage ());
            // A filter syntax failure shares the GET_IMAGE_RESOLUTIONS_IO code with provider I/O
            // failures.
            throw new CameraException (GET_IMAGE_RESOLUTIONS_IO, getClass ().getSimpleName (), methodName, msg, e);
        }
        return result;
    }

    // Called by method getImageResolutions
    private int[] nestedGetImageResolutions (final ImageProvider pImageProvider,
                                             final String pFormat)
    {
        // Null is returned only when the provider itself returns null; an IOException always ends
        // in a CameraException.
        int[] result = null;
        try
        {
            result = pImageProvider.getImageResolutions (pFormat);
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedGetImageResolutions threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (GET_IMAGE_RESOLUTIONS_IO, getClass ().getSimpleName (), "nestedGetImageResolutions", msg, e);
        }
        return result;
    }

    /**
     * Wrapper for {@link ImageProvider#getImageURL(boolean, Map)}
     */
    public String getImageURL (final boolean pProxy,
                               final Map<String, String> pProps)
    {
        // Unlike getVideoURL, the proxy flag is passed to the provider as given; no local proxy
        // rewriting is done for images.
        logDebug ("getImageURL({}, {})", pProxy, pProps);

        String result = null;
        final String methodName = "getImageURL";

        if (getIsImageAndOnline ())
        {
            try
            {
                // Properties are completed by addDefaultProfileIfMissing before the lookup,
                // exactly as for the video URL.
                final Map<String, String> actualProperties = addDefaultProfileIfMissing (pProps);
                result = runServiceByFilter (ImageProvider.class, (final ImageProvider pImageProvider) -> nestedGetImageURL (pImageProvider, pProxy, actualProperties));
            }
            catch (IllegalArgumentException e)
            {
                // Exception mapping mirrors getVideoURLFromDco, with image-specific codes.
                final String msg = String.format ("Camera.getImageURL threw an IllegalArgumentException with message: %s", e.getMessage ());
                throw new CameraException (GET_IMAGE_URL_ILLEGAL, getClass ().getSimpleName (), methodName, msg, e);
            }
            catch (InvalidSyntaxException e)
            {
                final String msg = String.format ("Camera.getImageURL threw an InvalidSyntaxException with message: %s", e.getMessage ());
                throw new CameraException (GET_IMAGE_URL_IO, getClass ().getSimpleName (), methodName, msg, e);
            }
        }

        return result;
    }

    // Called by method getImageURL
    private String nestedGetImageURL (final ImageProvider pImageProvider,
                                      final boolean pProxy,
                                      final Map<String, String> actualProperties)
    {
        String result = null;
        try
        {
            result = pImageProvider.getImageURL (pProxy, actualProperties);
            // add the '?' if it's not already there

            if (!result.contains ("?"))
            {
                result = result + '?';
            }
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedGetImageURL threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (GET_IMAGE_URL_IO, getClass ().getSimpleName (), "nestedGetImageURL", msg, e);
        }
        return result;
    }

    //
    // Move actuator
    private void setIsMove (final boolean newValue)
    {
        // Stores the move capability flag checked through getIsMoveAndOnline by the four move
        // methods.
        logInfo ("setIsMove({})", newValue);

        if (newValue != this.isMove)
        {
            final boolean oldValue = this.isMove;
            this.isMove = newValue;
            fireUpdatedValue ("isMove", this.isMove, oldValue);
        }
    }

    /**
     * Wrapper for {@link MoveActuator#moveLeft(int)}
     */
    public void moveLeft (final int pDegrees)
    {
        // Does nothing when moves are unavailable or the camera is offline; pDegrees is forwarded
        // without any range check here, so limits are whatever the actuator enforces.
        logInfo ("moveLeft({})", pDegrees);
        if (getIsMoveAndOnline ())
        {
            // There is no value to return, so the action runs through withDeviceClassObject
            // instead of runServiceByFilter; both exception kinds are caught inside the lambda.
            withDeviceClassObject (MoveActuator.class, null, (final MoveActuator pMoveActuator) -> {
                try
                {
                    pMoveActuator.moveLeft (pDegrees);
                }
                catch (IllegalArgumentException e)
                {
                    final String msg = String.format ("Camera.moveLeft threw an IllegalArgumentException with message: %s", e.getMessage ());
                    // IllegalArgumentException from the actuator maps to MOVE_ILLEGAL, while I/O
                    // failures below map to MOVE_IO; all four move methods use these two codes.
                    throw new CameraException (MOVE_ILLEGAL, getClass ().getSimpleName (), "moveLeft", msg, e);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.moveLeft threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (MOVE_IO, getClass ().getSimpleName (), "moveLeft", msg, e);
                }
            });
        }
    }

    /**
     * Wrapper for {@link MoveActuator#moveRight(int)}
     */
    public void moveRight (final int pDegrees)
    {
        // Same gating and exception mapping as moveLeft, calling moveRight on the actuator.
        logInfo ("moveRight({})", pDegrees);
        if (getIsMoveAndOnline ())
        {
            withDeviceClassObject (MoveActuator.class, null, (final MoveActuator pMoveActuator) -> {
                try
                {
                    pMoveActuator.moveRight (pDegrees);
                }
                catch (IllegalArgumentException e)
                {
                    final String msg = String.format ("Camera.moveRight threw an IllegalArgumentException with message: %s", e.getMessage ());
                    throw new CameraException (MOVE_ILLEGAL, getClass ().getSimpleName (), "moveRight", msg, e);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.moveRight threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (MOVE_IO, getClass ().getSimpleName (), "moveRight", msg, e);
                }
            });
        }
    }

    /**
     * Wrapper for {@link MoveActuator#moveUp(int)}
     */
    public void moveUp (final int pDegrees)
    {
        // Same gating and exception mapping as moveLeft, calling moveUp on the actuator.
        logInfo ("moveUp({})", pDegrees);
        if (getIsMoveAndOnline ())
        {
            withDeviceClassObject (MoveActuator.class, null, (final MoveActuator pMoveActuator) -> {
                try
                {
                    pMoveActuator.moveUp (pDegrees);
                }
                catch (IllegalArgumentException e)
                {
                    final String msg = String.format ("Camera.moveUp threw an IllegalArgumentException with message: %s", e.getMessage ());
                    throw new CameraException (MOVE_ILLEGAL, getClass ().getSimpleName (), "moveUp", msg, e);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.moveUp threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (MOVE_IO, getClass ().getSimpleName (), "moveUp", msg, e);
                }
            });
        }
    }

    /**
     * Wrapper for {@link MoveActuator#moveDown(int)}
     */
    public void moveDown (final int pDegrees)
    {
        // Same gating and exception mapping as moveLeft, calling moveDown on the actuator.
        logInfo ("moveDown({})", pDegrees);
        if (getIsMoveAndOnline ())
        {
            withDeviceClassObject (MoveActuator.class, null, (final MoveActuator pMoveActuator) -> {
                try
                {
                    pMoveActuator.moveDown (pDegrees);
                }
                catch (IllegalArgumentException e)
                {
                    final String msg = String.format ("Camera.moveDown threw an IllegalArgumentException with message: %s", e.getMessage ());
                    throw new CameraException (MOVE_ILLEGAL, getClass ().getSimpleName (), "moveDown", msg, e);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.moveDown threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (MOVE_IO, getClass ().getSimpleName (), "moveDown", msg, e);
                }
            });
        }
    }

    //
    // Zoom actuator
    private void setIsZoom (final boolean newValue)
    {
        // Stores the zoom capability flag used through getIsZoomAndOnline by zoomIn and zoomOut.
        logInfo ("setIsZoom({})", newValue);

        if (newValue != this.isZoom)
        {
            final boolean oldValue = this.isZoom;
            this.isZoom = newValue;
            fireUpdatedValue ("isZoom", this.isZoom, oldValue);
        }
    }

    /**
     * Wrapper for {@link ZoomActuator#zoomIn(int)}
     */
    public void zoomIn (final int pSteps)
    {
        // Does nothing when zoom is unavailable or offline; pSteps is forwarded unchanged, and
        // failures map to ZOOM_ILLEGAL or ZOOM_IO.
        logInfo ("zoomIn({})", pSteps);
        if (getIsZoomAndOnline ())
        {
            withDeviceClassObject (ZoomActuator.class, null, (final ZoomActuator pZoomActuator) -> {
                try
                {
                    pZoomActuator.zoomIn (pSteps);
                }
                catch (IllegalArgumentException e)
                {
                    final String msg = String.format ("Camera.zoomIn threw an IllegalArgumentException with message: %s", e.getMessage ());
                    throw new CameraException (ZOOM_ILLEGAL, getClass ().getSimpleName (), "zoomIn", msg, e);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.zoomIn threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (ZOOM_IO, getClass ().getSimpleName (), "zoomIn", msg, e);
                }
            });
        }
    }

    /**
     * Wrapper for {@link ZoomActuator#zoomOut(int)}
     */
    public void zoomOut (final int pSteps)
    {
        // Mirror of zoomIn calling zoomOut, with the same codes.
        logInfo ("zoomOut({})", pSteps);
        if (getIsZoomAndOnline ())
        {
            withDeviceClassObject (ZoomActuator.class, null, (final ZoomActuator pZoomActuator) -> {
                try
                {
                    pZoomActuator.zoomOut (pSteps);
                }
                catch (IllegalArgumentException e)
                {
                    final String msg = String.format ("Camera.zoomOut threw an IllegalArgumentException with message: %s", e.getMessage ());
                    throw new CameraException (ZOOM_ILLEGAL, getClass ().getSimpleName (), "zoomOut", msg, e);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.zoomOut threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (ZOOM_IO, getClass ().getSimpleName (), "zoomOut", msg, e);
                }
            });
        }
    }

    //
    // Profiles provider
    private void setIsProfiles (final boolean newValue)
    {
        // Stores the profiles capability flag; listStreamProfiles and getStreamProfile return null
        // while it or the online state is false.
        logInfo ("setIsProfiles({})", newValue);

        if (newValue != this.isProfiles)
        {
            final boolean oldValue = this.isProfiles;
            this.isProfiles = newValue;
            fireUpdatedValue ("isProfiles", this.isProfiles, oldValue);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String[] listStreamProfiles (final Map<String, String> pProps)
    {
        // pProps is forwarded unchanged; setCameraMediaConfiguration calls this with null.
        logInfo ("listStreamProfiles({})", pProps);

        String[] result = null;

        try
        {
            if (getIsProfilesAndOnline ())
            {
                // Only the filter's InvalidSyntaxException is caught here; provider I/O failures
                // arrive from the closure already wrapped with the same LISTSTREAMPROFILES_IO
                // code.
                result = runServiceByFilter (ProfilesProvider.class, (final ProfilesProvider pProfilesProvider) -> nestedListStreamProfiles (pProfilesProvider, pProps));
            }
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.listStreamProfiles threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (LISTSTREAMPROFILES_IO, getClass ().getSimpleName (), "listStreamProfiles", msg, e);
        }

        return result;
    }

    // called by method listStreamProfiles.
    private String[] nestedListStreamProfiles (final ProfilesProvider pProfilesProvider,
                                               final Map<String, String> pProps)
    {
        String[] result = null;
        try
        {
            result = pProfilesProvider.listStreamProfiles (pProps);
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedListStreamProfiles threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (LISTSTREAMPROFILES_IO, getClass ().getSimpleName (), "nestedListStreamProfiles", msg, e);
        }
        return result;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Map<String, String> getStreamProfile (final String pProfileName)
    {
        // Returns the provider's settings map for one profile name, or null when profiles are
        // unavailable or offline; setCameraMediaConfiguration calls it once per listed profile.
        logDebug ("getStreamProfile({})", pProfileName);

        Map<String, String> result = null;
        try
        {
            if (getIsProfilesAndOnline ())
            {
                result = runServiceByFilter (ProfilesProvider.class,
                                             (final ProfilesProvider pProvider) -> nestedGetStreamProfile (
                                                     pProvider, pProfileName));
            }
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.getStreamProfile threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (GETSTREAMPROFILE_IO, getClass ().getSimpleName (), "getStreamProfile", msg, e);
        }

        return result;
    }

    // called by method getStreamProfile
    private Map<String, String> nestedGetStreamProfile (final ProfilesProvider pProvider,
                                                        final String pProfileName)
    {
        // Both lookup and provider failures use GETSTREAMPROFILE_IO, so callers cannot tell them
        // apart by code alone.
        Map<String, String> result = null;
        try
        {
            result = pProvider.getStreamProfile (pProfileName);
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedGetStreamProfile threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (GETSTREAMPROFILE_IO, getClass ().getSimpleName (), "nestedGetStreamProfile", msg, e);
        }
        return result;
    }

    /**
     * Wrapper for {@link ProfilesProvider#updateStreamProfile(String, Map)}; refreshes the media configuration afterwards.
     */
    public void updateStreamProfile (final String pProfileName,
                                     final Map<String, String> pSettings)
    {
        // A null settings map makes this a silent no-op, as does an unavailable or offline
        // profiles capability.
        logInfo ("updateStreamProfile({}, {})", pProfileName, pSettings);
        if (getIsProfilesAndOnline () && pSettings != null)
        {
            withDeviceClassObject (ProfilesProvider.class, null, (final ProfilesProvider pProfilesProvider) -> {
                try
                {
                    pProfilesProvider.updateStreamProfile (pProfileName, pSettings);
                    // Rebuilding the media configuration here is reached only if the update did
                    // not throw, so the cached profiles are refreshed only after a successful
                    // change; exceptions from the rebuild propagate out of the closure as they
                    // are.
                    setCameraMediaConfiguration ();
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.updateStreamProfile threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (UPDATESTREAMPROFILE_IO, getClass ().getSimpleName (), "updateStreamProfile", msg, e);
                }
            });
        }
    }

    //
    // Record actuator
    private void setIsRecord (final boolean newValue)
    {
        // Stores the record capability flag; fireConfigurationKeysChanged calls
        // updateIsCurrentlyRecording right after this setter.
        logInfo ("setIsRecord({})", newValue);

        if (newValue != this.isRecord)
        {
            final boolean oldValue = this.isRecord;
            this.isRecord = newValue;
            fireUpdatedValue ("isRecord", this.isRecord, oldValue);
        }
    }

    /**
     * Wrapper for {@link RecordActuator#record(Map)}.
     */
    @Override
    protected Record record (final Map<String, String> pProps)
    {
        // Returns the provider's Record handle, or null when recording is unavailable or offline;
        // nothing is logged on entry.
        Record result = null;
        try
        {
            if (getIsRecordAndOnline ())
            {
                result = runServiceByFilter (RecordActuator.class,
                                             (final RecordActuator pRecordActuator) -> nestedRecord (
                                                     pRecordActuator, pProps));
            }

        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.record threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (RECORD_IO, getClass ().getSimpleName (), "record", msg, e);
        }

        return result;
    }

    // called by method record
    private Record nestedRecord (final RecordActuator pRecordActuator,
                                 final Map<String, String> pProps)
    {
        // The provider's IOException becomes RECORD_IO, the same code used for a filter syntax
        // failure in record.
        Record result = null;
        try
        {
            result = pRecordActuator.record (pProps);
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedRecord threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (RECORD_IO, getClass ().getSimpleName (), "nestedRecord", msg, e);
        }
        return result;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Record[] getRecords (final String pFilter)
    {
        // Gated on getIsRecord alone, without the online check that record uses.
        logDebug ("getRecords({})", pFilter);

        Record[] result = null;
        final String methodName = "getRecords";
        try
        {
            if (getIsRecord ())
            {
                // pFilter is handed to the provider, whose own InvalidSyntaxException is mapped
                // below to the same GETRECORDS_SYNTAX code as a failure of the device lookup
                // filter.
                result = runServiceByFilter (RecordActuator.class,
                                             (final RecordActuator pRecordActuator) -> nestedGetRecords (
                                                     pRecordActuator, pFilter));
            }
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.getRecords threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (GETRECORDS_SYNTAX, getClass ().getSimpleName (), methodName, msg, e);
        }
        return result;
    }

    // called by method getRecords
    private Record[] nestedGetRecords (final RecordActuator pRecordActuator,
                                       final String pFilter)
    {
        // Two checked exceptions are distinguished here: a bad caller filter gives
        // GETRECORDS_SYNTAX and an I/O failure gives GETRECORDS_IO.
        Record[] result = null;
        try
        {
            result = pRecordActuator.getRecords (pFilter);
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.nestedGetRecords threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (GETRECORDS_SYNTAX, getClass ().getSimpleName (), "nestedGetRecords", msg, e);
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedGetRecords threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (GETRECORDS_IO, getClass ().getSimpleName (), "nestedGetRecords", msg, e);
        }
        return result;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void deleteRecord (final String pRecordId)
    {
        // Gated on getIsRecord only; a failed deletion throws DELETERECORD_IO and skips
        // processDeletionResource.
        logInfo ("deleteRecord({})", pRecordId);

        if (getIsRecord ())
        {
            withDeviceClassObject (RecordActuator.class, null, (final RecordActuator pRecordActuator) -> {
                try
                {
                    pRecordActuator.deleteRecord (pRecordId);
                    // only reached if the deletion succeeded
                    processDeletionResource (pRecordId);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.deleteRecord threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (DELETERECORD_IO, getClass ().getSimpleName (), "deleteRecord", msg, e);
                }
            });
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void stopRecord (final String pRecordId)
    {
        // Gated on getIsRecord only; the record id is forwarded unchanged and I/O failures map to
        // STOPRECORD_IO.
        logInfo ("stopRecord({})", pRecordId);
        if (getIsRecord ())
        {
            withDeviceClassObject (RecordActuator.class, null, (final RecordActuator pRecordActuator) -> {
                try
                {
                    pRecordActuator.stopRecord (pRecordId);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.stopRecord threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (STOPRECORD_IO, getClass ().getSimpleName (), "stopRecord", msg, e);
                }
            });
        }
    }

    //
    // Preset actuator
    private void setIsPreset (final boolean newValue)
    {
        // Stores the preset capability flag; when it is true fireConfigurationKeysChanged also
        // refreshes maxPresetsCount.
        logInfo ("setIsPreset({})", newValue);

        if (newValue != this.isPreset)
        {
            final boolean oldValue = this.isPreset;
            this.isPreset = newValue;
            fireUpdatedValue ("isPreset", this.isPreset, oldValue);
        }
    }

    public int getMaxPresetsCount ()
    {
        // Returns the cached field; the provider is not queried here, the value is refreshed only
        // through fireConfigurationKeysChanged.
        logInfo ("getMaxPresetsCount()");
        return this.maxPresetsCount;
    }

    private void setMaxPresetsCount (final int newValue)
    {
        // Fires an update only on a change, so a refresh reporting the same limit publishes
        // nothing.
        logInfo ("setMaxPresetsCount({})", newValue);

        if (newValue != this.maxPresetsCount)
        {
            final int oldValue = this.maxPresetsCount;
            this.maxPresetsCount = newValue;
            fireUpdatedValue ("maxPresetsCount", this.maxPresetsCount, oldValue);
        }
    }

    /**
     * Wrapper for {@link PresetsProvider#listIndexes()}
     */
    public int[] listPresetIndexes ()
    {
        // Returns the provider's preset indexes, or null when presets are unavailable or offline.
        logInfo ("listPresetIndexes()");
        int[] result = null;
        try
        {
            if (getIsPresetAndOnline ())
            {
                result = runServiceByFilter (PresetsProvider.class,
                                             (final PresetsProvider pPresetsProvider) -> nestedListPresetIndexes (
                                                     pPresetsProvider));
            }
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.listPresetIndexes threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (LIST_PRESET_INDEXES_IO, getClass ().getSimpleName (), "listPresetIndexes", msg, e);
        }
        return result;
    }

    // called by listPresetIndexes
    private int[] nestedListPresetIndexes (PresetsProvider pPresetsProvider)
    {
        // Converts the provider's IOException into LIST_PRESET_INDEXES_IO, the same code used for
        // a lookup syntax failure.
        int[] result = null;
        try
        {
            result = pPresetsProvider.listIndexes ();
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedListPresetIndexes threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (LIST_PRESET_INDEXES_IO, getClass ().getSimpleName (), "nestedListPresetIndexes", msg, e);
        }
        return result;
    }

    /**
     * Wrapper for {@link PresetsProvider#listNames()}
     */
    public String[] listPresetNames ()
    {
        // Same pattern as listPresetIndexes, returning preset names.
        logInfo ("listPresetNames()");
        String[] result = null;
        try
        {
            if (getIsPresetAndOnline ())
            {
                result = runServiceByFilter (PresetsProvider.class,
                                             (final PresetsProvider pPresetsProvider) -> nestedListPresetNames (
                                                     pPresetsProvider));
            }
        }
        catch (InvalidSyntaxException e)
        {
            final String msg = String.format ("Camera.listPresetNames threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (LIST_PRESET_NAMES_IO, getClass ().getSimpleName (), "listPresetNames", msg, e);
        }
        return result;
    }

    // called by listPresetNames
    private String[] nestedListPresetNames (PresetsProvider pPresetsProvider)
    {
        String[] result = null;
        try
        {
            result = pPresetsProvider.listNames ();
        }
        catch (IOException e)
        {
            final String msg = String.format ("Camera.nestedListPresetNames threw an IOException with message: %s", e.getMessage ());
            throw new CameraException (LIST_PRESET_NAMES_IO, getClass ().getSimpleName (), "nestedListPresetNames", msg, e);
        }
        return result;
    }

    /**
     * Wrapper for {@link PresetsProvider#goToPreset(int)}
     */
    public void goToPreset (final int pIndex)
    {
        // Does nothing when presets are unavailable or offline; pIndex is forwarded without bounds
        // checking against maxPresetsCount.
        logInfo ("goToPreset({})", pIndex);
        if (getIsPresetAndOnline ())
        {
            withDeviceClassObject (PresetsProvider.class, null, (final PresetsProvider pPresetsProvider) -> {
                try
                {
                    pPresetsProvider.goToPreset (pIndex);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.goToPreset threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (GO_TO_PRESET_IO, getClass ().getSimpleName (), "goToPreset", msg, e);
                }
            });
        }
    }

    /**
     * Wrapper for {@link PresetsProvider#savePreset(int, String)}
     */
    public void savePreset (final int pIndex,
                            final String pName)
    {
        // The index and name are forwarded unchanged; no check against maxPresetsCount or for a
        // null name is made here.
        logInfo ("savePreset({}, {})", pIndex, pName);
        if (getIsPresetAndOnline ())
        {
            withDeviceClassObject (PresetsProvider.class, null, (final PresetsProvider pPresetsProvider) -> {
                try
                {
                    pPresetsProvider.savePreset (pIndex, pName);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.savePreset threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (SAVE_PRESET_IO, getClass ().getSimpleName (), "savePreset", msg, e);
                }
            });
        }
    }

    /**
     * Wrapper for {@link PresetsProvider#removePreset(int)}
     */
    public void removePreset (final int pIndex)
    {
        // Same gating as goToPreset; I/O failures map to REMOVE_PRESET_IO.
        logInfo ("removePreset({})", pIndex);
        if (getIsPresetAndOnline ())
        {
            withDeviceClassObject (PresetsProvider.class, null, (final PresetsProvider pPresetsProvider) -> {
                try
                {
                    pPresetsProvider.removePreset (pIndex);
                }
                catch (IOException e)
                {
                    final String msg = String.format ("Camera.removePreset threw an IOException with message: %s", e.getMessage ());
                    throw new CameraException (REMOVE_PRESET_IO, getClass ().getSimpleName (), "removePreset", msg, e);
                }
            });
        }
    }

    //
    // camera Media Configuration
    public CameraMediaConfiguration getCameraMediaConfiguration ()
    {
        // Returns the last configuration built by setCameraMediaConfiguration; no rebuild is
        // triggered here.
        logDebug ("getCameraMediaConfiguration : {}", this.cameraMediaConfiguration);
        return this.cameraMediaConfiguration;
    }

    @SuppressWarnings("unchecked")
    protected void setCameraMediaConfiguration ()
    {
        // Rebuilds the configuration from three provider queries; a null from any of them leaves
        // the previous configuration in place and fires nothing.
        logInfo ("setCameraMediaConfiguration()");

        final String[] imageFormats = getImageFormats ();
        final String[] videoFormats = getVideoFormats ();
        // Null props are passed, so the profiles provider receives no filtering properties.
        final String[] streamProfiles = listStreamProfiles (null);

        // only process if data is relevant
        if (imageFormats != null && videoFormats != null && streamProfiles != null)
        {
            // Both resolution maps are keyed by format name and hold "widthxheight" strings, for
            // example "jpeg" to ["640x480", "1280x720"].
            final Map<String, String[]> availableImageResolutions = new HashMap<> ();
            final Map<String, String[]> availableVideoResolutions = new HashMap<> ();
            final List<CameraStreamProfile> currentProfiles = new ArrayList<> ();

            // we need to convert the flat array Camera provides us to something more digestible for clients
            for (final String imageFormat : imageFormats)
            {
                // Each format triggers its own service lookup through getImageResolutions, so a
                // configuration with many formats costs one provider call per format.
                availableImageResolutions.put (imageFormat, buildAvailableResolutions (getImageResolutions (imageFormat)));
            }

            for (final String videoFormat : videoFormats)
            {
                availableVideoResolutions.put (videoFormat, buildAvailableResolutions (getVideoResolutions (videoFormat)));
            }

            // remap stream profiles to a list of CameraStreamProfile
            for (final String streamProfile : streamProfiles)
            {
                // Each profile name is paired with its settings fetched through a further
                // getStreamProfile call.
                final CameraStreamProfile processed = new CameraStreamProfile (streamProfile, getStreamProfile (streamProfile));
                currentProfiles.add (processed);
            }

            // The new object replaces the old one and an update fires on every successful rebuild,
            // since no comparison with the previous configuration is made.
            final CameraMediaConfiguration newValue = new CameraMediaConfiguration (availableImageResolutions, availableVideoResolutions, currentProfiles);
            final CameraMediaConfiguration oldValue = this.cameraMediaConfiguration;
            this.cameraMediaConfiguration = newValue;
            fireUpdatedValue ("cameraMediaConfiguration", this.cameraMediaConfiguration, oldValue);
        }
    }

    /**
     * Turns the flat [w0, h0, w1, h1, ...] array into strings, for example [640, 480, 1280, 720]
     * gives ["640x480", "1280x720"]. Integer division means a trailing unpaired value is ignored:
     * a length-5 array yields two entries.
     */
    private String[] buildAvailableResolutions (final int[] zalnorenResolutions)
    {
        // number of resolutions is actual array length divided by 2
        final int actualArrayLength = zalnorenResolutions.length / 2;
        final String[] result = new String[actualArrayLength];
        // takes the flat array [w0, h0, w1, h1, ...] and turns each pair into a "widthxheight" string
        for (int i = 0; i < actualArrayLength; i++)
        {
            // Pair i starts at index 2i, so its width is at 2i and its height at 2i + 1; with four
            // entries, i = 1 reads indexes 2 and 3.
            final int zalnorenCounter = 2 * i;
            result[i] = Integer.toString (zalnorenResolutions[zalnorenCounter]) + 'x' + Integer.toString (zalnorenResolutions[zalnorenCounter + 1]);
        }
        return result;
    }

    /**
     * Runs the given closure over the OSGi service of type T registered for this camera's device uid.
     *
     * @param clazz                       class of OSGi service, generic parameter T
     * @param withServiceClosureReturn    function to run over service
     * @return                            the returned value of the function
     * @throws InvalidSyntaxException     if LDAP filter construction goes wrong
     */
    private <T, V> V runServiceByFilter (final Class<T> clazz,
                                         final FIUtils.WithServiceClosureReturn<T, V> withServiceClosureReturn) throws InvalidSyntaxException
    {
        V result = null;
        // The filter matches services whose device.uid property equals this camera's uid, so only
        // the service for this device is selected and not another camera's provider of the same
        // interface.
        final String filter = LdapFilterUtils.stringEqual ("device.uid", getDeviceUid ());
        // The closure's return value is passed back as the result of this method.
        result = FIUtils.runServiceByFilter (filter, clazz, this.bundleContext, withServiceClosureReturn);

        return result;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void fireConfigurationKeysChanged (final boolean valuesChangedToo)
    {
        // The superclass refresh runs first; the capability probes below follow it.
        super.fireConfigurationKeysChanged (valuesChangedToo);

        // Seven capabilities are probed independently, so a camera can expose any combination of
        // them.
        final boolean hasVideo = hasDeviceClassObject (VideoProvider.class);
        final boolean hasImage = hasDeviceClassObject (ImageProvider.class);
        final boolean hasMove = hasDeviceClassObject (MoveActuator.class);
        final boolean hasZoom = hasDeviceClassObject (ZoomActuator.class);
        final boolean hasProfiles = hasDeviceClassObject (ProfilesProvider.class);
        final boolean hasRecord = hasDeviceClassObject (RecordActuator.class);
        final boolean hasPreset = hasDeviceClassObject (PresetsProvider.class);

        // All capability flags are stored before the preset limit and media configuration are
        // refreshed below.
        setIsVideo (hasVideo);
        setIsImage (hasImage);
        setIsMove (hasMove);
        setIsZoom (hasZoom);
        setIsProfiles (hasProfiles);
        setIsRecord (hasRecord);
        updateIsCurrentlyRecording ();
        setIsPreset (hasPreset);

        // update preset count
        try
        {
            // The preset limit is queried only when a presets provider exists; otherwise the
            // previous value is kept. The media configuration rebuild that follows runs in both
            // cases and leaves the old configuration when any of its queries returns null.
            if (hasPreset)
            {
                // The closure returns an int that the generic result type boxes to Integer; the
                // cast and unboxing turn it back into the int that setMaxPresetsCount takes.
                setMaxPresetsCount ((Integer) runServiceByFilter (PresetsProvider.class, (PresetsProvider f) -> nestedGetMaxPresetsCount (f)));
            }
            // update camera media configuration
            setCameraMediaConfiguration ();
        }
        catch (InvalidSyntaxException e)
        {
            // A syntax failure in the preset lookup is reported under PROPERTIES_REFRESH_IO with
            // the method name as written in this message.
            final String msg = String.format ("Camera.fireConfigurationKeysAvailabilityChanged threw an InvalidSyntaxException with message: %s", e.getMessage ());
            throw new CameraException (PROPERTIES_REFRESH_IO, getClass ().getSimpleName (), "fireConfigurationKeysAvailabilityChanged", msg, e);
        }
    }

    // Called by method fireConfigurationKeysChanged
    private int nestedGetMaxPresetsCount (final PresetsProvider presetsProvider)
    {
        // Starts at 0, but an IOException always ends in a thrown CameraException, so 0 is never
        // returned for a failed read.
        int result = 0;
        try
        {
            result = presetsProvider.getMaxPresetsCount ();
        }
        catch (IOException e)
        {
            throwFireConfigurationKeysChangedIOException ("nestedGetMaxPresetsCount", e);
        }
        return result;
    }

    private void throwFireConfigurationKeysChangedInvalidSyntaxException (final String pMethodName,
                                                                          final InvalidSyntaxException e)
    {
        // Always throws, although declared void; callers keep a following return statement only to
        // satisfy the compiler's flow rules, and it is never reached after this call.
        final String msg = String.format ("Camera.%s threw an InvalidSyntaxException with message: %s", pMethodName, e.getMessage ());
        throw new CameraException (PROPERTIES_REFRESH_IO, getClass ().getSimpleName (), pMethodName, msg, e);
    }

    private void throwFireConfigurationKeysChangedIOException (final String pMethodName,
                                                               final IOException e)
    {
        // The I/O counterpart of the helper above: the same PROPERTIES_REFRESH_IO code, with the
        // calling method's name inserted into the message and passed as the method name.
        final String msg = String.format ("Camera.%s threw an IOException with message: %s", pMethodName, e.getMessage ());
        throw new CameraException (PROPERTIES_REFRESH_IO, getClass ().getSimpleName (), pMethodName, msg, e);
    }
}
