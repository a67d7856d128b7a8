/*
 * Item that exposes one PTZ profile of an ONVIF device as a PtzService. Each operation converts
 * item-level PanTilt and Zoom arguments into the ONVIF data types, calls the matching method on
 * the wrapped PtzSubService and converts any result back. Each OnvifException is rethrown as an
 * IOException naming the operation and, where one is given, the preset token. The profile token
 * sets the service id to "PTZ-" plus the token and is also stored in the attributes map. No
 * properties are declared, and the eleven operation names sit in OPERATIONS.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.ptz;

import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.PtzSubService;
import com.zalnoren.mbs.services.onvif.da.items.ptz.PanTilt;
import com.zalnoren.mbs.services.onvif.da.items.ptz.PtzPreset;
import com.zalnoren.mbs.services.onvif.da.items.ptz.PtzService;
import com.zalnoren.mbs.services.onvif.da.items.ptz.Zoom;
import com.zalnoren.mbs.services.onvif.data.PtzStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PtzServiceDC extends AbstractItem implements PtzService {

    /**
     * Empty, because this item declares no readable properties, only operations.
     */
    private static final String[] PROPERTIES = new String[]{};
    private static final String[] OPERATIONS = new String[]{"setPreset", "removePreset", "getPresets", "gotoPreset", "gotoHomePosition", "setHomePosition", "absoluteMove"
            , "relativeMove", "continuousMove", "stop", "getStatus"};

    /**
     * getAttributes and getTags return these directly, so callers see and can change the same
     * instances; nothing here adds tags.
     */
    private final HashMap<String, String> attributes = new HashMap<>();
    private final HashSet<String> tags = new HashSet<>();

    /**
     * Every operation delegates to this sub-service, which the constructor sets once.
     */
    private PtzSubService onvifService;
    private String profileToken;

    public PtzServiceDC(PtzSubService onvifService, OnvifDevice onvifDevice) {
        // The PtzService interface's class name is passed as dc. A profile token such as "P1"
        // gives the service id "PTZ-P1".
        super(PtzService.class.getName(), PROPERTIES, OPERATIONS, "PTZ-"+onvifService.getProfileToken());
        this.onvifService = onvifService;
        this.profileToken = onvifService.getProfileToken();
        this.attributes.put("onvif.service", "PTZ Service");
        this.attributes.put("onvif.profile.token", profileToken);
    }

    @Override
    public Map<String, ?> getAttributes() {
        return this.attributes;
    }

    @Override
    public Set<String> getTags() {
        return tags;
    }

    @Override
    public String setPreset(String presetToken, String presetName) throws IOException {
        try {
            String returnedPresetToken = this.onvifService.setPreset(presetToken, presetName);
            return returnedPresetToken;
        } catch (OnvifException e) {
            // Both the token and the name go into the message so the failing preset can be
            // identified.
            throw new IOException("Error executing operation setPreset for token: " + presetToken + ", name: " +  presetName, e);
        }
    }

    @Override
    public void removePreset(String presetToken) throws IOException {
        try {
            this.onvifService.removePreset(presetToken);
        } catch (OnvifException e) {
            throw new IOException("Error executing operation removePreset for token: " + presetToken, e);
        }
    }

    @Override
    public List<PtzPreset> getPresets() throws IOException {
        List<PtzPreset> presetsDC = null;
        try {
            List<com.zalnoren.mbs.services.onvif.data.PtzPreset> presets = this.onvifService.getPresets();
            // If the device returns a null preset list, constructPtzPresets returns null rather
            // than an empty list.
            presetsDC = constructPtzPresets(presets);
            return presetsDC;
        } catch (OnvifException e) {
            throw new IOException("Error executing operation getPresets", e);
        }
    }

    @Override
    public void gotoPreset(String presetToken, PanTilt panTiltSpeed, Zoom zoomSpeed) throws IOException {
        // A null speed stays null, so the sub-service gets no speed for that part. Otherwise
        // pan-tilt X and Y are narrowed with floatValue, while zoom X is passed as is.
        com.zalnoren.mbs.services.onvif.data.PanTilt panTilt = panTiltSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.PanTilt(panTiltSpeed.getSpace(), panTiltSpeed.getX().floatValue(), panTiltSpeed.getY().floatValue());
        com.zalnoren.mbs.services.onvif.data.Zoom zoom = zoomSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.Zoom(zoomSpeed.getSpace(), zoomSpeed.getX());
        try {
            this.onvifService.gotoPreset(presetToken, panTilt, zoom);
        } catch (OnvifException e) {
            throw new IOException("Error executing operation gotoPreset for token: " + presetToken, e);
        }
    }

    @Override
    public void gotoHomePosition(PanTilt panTiltSpeed, Zoom zoomSpeed) throws IOException {
        com.zalnoren.mbs.services.onvif.data.PanTilt panTiltData = panTiltSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.PanTilt(panTiltSpeed.getSpace(), panTiltSpeed.getX().floatValue(), panTiltSpeed.getY().floatValue());
        com.zalnoren.mbs.services.onvif.data.Zoom zoomData = zoomSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.Zoom(zoomSpeed.getSpace(), zoomSpeed.getX());
        try {
            this.onvifService.gotoHomePosition(panTiltData, zoomData);
        } catch (OnvifException e) {
            throw new IOException("Error executing operation gotoHomePosition", e);
        }
    }

    @Override
    public void setHomePosition() throws IOException {
        try {
            this.onvifService.setHomePosition();
        } catch (OnvifException e) {
            throw new IOException("Error executing operation setHomePosition", e);
        }
    }

    @Override
    public void absoluteMove(PanTilt panTiltPosition, Zoom zoomPosition, PanTilt panTiltSpeed, Zoom zoomSpeed) throws IOException {
        // Positions and speeds are converted independently, so any of the four may be null on its
        // own, for example a pan-tilt position with no zoom position.
        com.zalnoren.mbs.services.onvif.data.PanTilt panTiltPositionData = panTiltPosition == null ? null : new com.zalnoren.mbs.services.onvif.data.PanTilt(panTiltPosition.getSpace(), panTiltPosition.getX().floatValue(), panTiltPosition.getY().floatValue());
        com.zalnoren.mbs.services.onvif.data.Zoom zoomPositionData = zoomPosition == null ? null : new com.zalnoren.mbs.services.onvif.data.Zoom(zoomPosition.getSpace(), zoomPosition.getX());
        com.zalnoren.mbs.services.onvif.data.PanTilt panTiltSpeedData = panTiltSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.PanTilt(panTiltSpeed.getSpace(), panTiltSpeed.getX().floatValue(), panTiltSpeed.getY().floatValue());
        com.zalnoren.mbs.services.onvif.data.Zoom zoomSpeedData = zoomSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.Zoom(zoomSpeed.getSpace(), zoomSpeed.getX());
        try {
            this.onvifService.absoluteMove(panTiltPositionData, zoomPositionData, panTiltSpeedData, zoomSpeedData);
        } catch (OnvifException e) {
            throw new IOException("Error executing operation absoluteMove", e);
        }
    }

    @Override
    public void relativeMove(PanTilt panTiltTranslation, Zoom zoomTranslation, PanTilt panTiltSpeed, Zoom zoomSpeed) throws IOException {
        // Uses the same null-preserving conversion as absoluteMove, with translations in place of
        // positions.
        com.zalnoren.mbs.services.onvif.data.PanTilt panTiltTranslationData = panTiltTranslation == null ? null : new com.zalnoren.mbs.services.onvif.data.PanTilt(panTiltTranslation.getSpace(), panTiltTranslation.getX().floatValue(), panTiltTranslation.getY().floatValue());
        com.zalnoren.mbs.services.onvif.data.Zoom zoomTranslationData = zoomTranslation == null ? null : new com.zalnoren.mbs.services.onvif.data.Zoom(zoomTranslation.getSpace(), zoomTranslation.getX());
        com.zalnoren.mbs.services.onvif.data.PanTilt panTiltSpeedData = panTiltSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.PanTilt(panTiltSpeed.getSpace(), panTiltSpeed.getX().floatValue(), panTiltSpeed.getY().floatValue());
        com.zalnoren.mbs.services.onvif.data.Zoom zoomSpeedData = zoomSpeed == null ? null : new com.zalnoren.mbs.services.onvif.data.Zoom(zoomSpeed.getSpace(), zoomSpeed.getX());
        try {
            this.onvifService.relativeMove(panTiltTranslationData, zoomTranslationData, panTiltSpeedData, zoomSpeedData);
        } catch (OnvifException e) {
            throw new IOException("Error executing operation relativeMove", e);
        }
    }

    @Override
    public void continuousMove(PanTilt panTiltVelocity, Zoom zoomVelocity, int timeout) throws IOException {
        com.zalnoren.mbs.services.onvif.data.PanTilt panTiltVelocityData = panTiltVelocity == null ? null : new com.zalnoren.mbs.services.onvif.data.PanTilt(panTiltVelocity.getSpace(), panTiltVelocity.getX().floatValue(), panTiltVelocity.getY().floatValue());
        com.zalnoren.mbs.services.onvif.data.Zoom zoomVelocityData = zoomVelocity == null ? null : new com.zalnoren.mbs.services.onvif.data.Zoom(zoomVelocity.getSpace(), zoomVelocity.getX());
        try {
            // timeout is passed unchanged to the sub-service.
            this.onvifService.continuousMove(panTiltVelocityData, zoomVelocityData, timeout);
        } catch (OnvifException e) {
            throw new IOException("Error executing operation continuousMove", e);
        }
    }

    @Override
    public void stop(boolean stopPanTilt, boolean stopZoom) throws IOException {
        try {
            // A false flag becomes null rather than Boolean.FALSE, so only the requested parts are
            // sent; stop(true, false) passes (TRUE, null).
            this.onvifService.stop(stopPanTilt ? Boolean.valueOf(stopPanTilt) : null, stopZoom ? Boolean.valueOf(stopZoom) : null);
        } catch (OnvifException e) {
            throw new IOException("Error executing operation stop", e);
        }
    }

    @Override
    public PtzStatusImpl getStatus() throws IOException {
        try {
            PtzStatus ptzStatus = this.onvifService.getStatus();
            // Both the pan-tilt and the zoom status go through constructMoveStatus. Positions
            // become null when the device reports none, and the error string is copied as is.
            PtzStatusImpl ptzStatusDC = new PtzStatusImpl(constructPanTilt(ptzStatus.getPanTiltPosition()), constructZoom(ptzStatus.getZoomPosition()), constructMoveStatus(ptzStatus.getMoveStatus()), constructMoveStatus(ptzStatus.getZoomStatus()),
                    ptzStatus.getError());
            return ptzStatusDC;
        } catch (OnvifException e) {
            throw new IOException("Error executing operation getPtzStatus", e);
        }
    }

    /**
     * Maps each ONVIF preset, in order, to an item PtzPreset. It keeps the token and name and
     * converts positions with the null-preserving helpers.
     */
    private List<PtzPreset> constructPtzPresets(List<com.zalnoren.mbs.services.onvif.data.PtzPreset> presets) {
        List<PtzPreset> presetsDC = null;
        if (presets != null ) {
            presetsDC = new ArrayList<>();
            for (com.zalnoren.mbs.services.onvif.data.PtzPreset preset : presets) {
                PtzPreset presetDC = new PtzPreset(preset.getToken(), preset.getName(), constructPanTilt(preset.getPanTiltPosition()), constructZoom(preset.getZoomPosition()));
                presetsDC.add(presetDC);
            }
        }
        return presetsDC;
    }

    private com.zalnoren.mbs.services.onvif.da.items.ptz.PtzStatus.MoveStatus constructMoveStatus(PtzStatus.MoveStatus moveStatus) {
        // The three known values map one to one, and any other constant also becomes UNKNOWN.
        switch (moveStatus) {
            case IDLE:
                return com.zalnoren.mbs.services.onvif.da.items.ptz.PtzStatus.MoveStatus.IDLE;
            case MOVING:
                return com.zalnoren.mbs.services.onvif.da.items.ptz.PtzStatus.MoveStatus.MOVING;
            case UNKNOWN:
                return com.zalnoren.mbs.services.onvif.da.items.ptz.PtzStatus.MoveStatus.UNKNOWN;
            default:
                return com.zalnoren.mbs.services.onvif.da.items.ptz.PtzStatus.MoveStatus.UNKNOWN;
        }

    }

    /**
     * The reverse conversion passes the space, X and Y straight through, without the floatValue
     * call used on outgoing pan-tilt values.
     */
    private PanTilt constructPanTilt(com.zalnoren.mbs.services.onvif.data.PanTilt panTilt) {
        return panTilt == null ? null : new PanTilt(panTilt.getSpace(), panTilt.getX(), panTilt.getY());
    }
    private Zoom constructZoom(com.zalnoren.mbs.services.onvif.data.Zoom zoom) {
        return zoom == null ? null : new Zoom(zoom.getSpace(), zoom.getX());
    }
}
