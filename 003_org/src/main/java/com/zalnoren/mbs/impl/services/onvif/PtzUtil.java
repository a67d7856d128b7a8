/*
 * Converts PTZ camera data in both directions between the generated SOAP schema classes and the
 * application's own data types. The public entry points handle configurations, preset lists,
 * statuses, speeds, vectors and limit lists. Each one hands nested parts to overloads for vectors,
 * spaces and ranges, so every structure is rebuilt from the inside out. Most converters return
 * null for a null argument. Several read nested parts without checking them, so those parts must
 * be present. The class keeps no state, and its methods can be called in any order.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.data.DurationImpl;
import com.zalnoren.mbs.impl.services.onvif.data.PtzStatusImpl;
import com.zalnoren.mbs.services.onvif.data.PanTilt;
import com.zalnoren.mbs.services.onvif.data.PtzConfiguration;
import com.zalnoren.mbs.services.onvif.data.PtzPreset;
import com.zalnoren.mbs.services.onvif.data.PtzStatus;
import com.zalnoren.mbs.services.onvif.data.Space1D;
import com.zalnoren.mbs.services.onvif.data.Space2D;
import com.zalnoren.mbs.services.onvif.data.Zoom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.pellatec.ver10.schema.FloatRange;
import org.pellatec.ver10.schema.MoveStatus;
import org.pellatec.ver10.schema.PTZConfiguration;
import org.pellatec.ver10.schema.PTZPreset;
import org.pellatec.ver10.schema.PTZSpeed;
import org.pellatec.ver10.schema.PTZStatus;
import org.pellatec.ver10.schema.PTZVector;
import org.pellatec.ver10.schema.PanTiltLimits;
import org.pellatec.ver10.schema.Space1DDescription;
import org.pellatec.ver10.schema.Space2DDescription;
import org.pellatec.ver10.schema.Vector1D;
import org.pellatec.ver10.schema.Vector2D;
import org.pellatec.ver10.schema.ZoomLimits;

/**
 * Holds only static converters, so it is never instantiated.
 */
public class PtzUtil {

	/**
	 * Private so that no instance can be created.
	 */
	private PtzUtil() {
		
	}

	/**
	 * Converts from SOAP {@link PTZConfiguration} type to corresponding {@link PtzConfiguration}.
	 *
	 */
	public static PtzConfiguration fromSoap(PTZConfiguration soapPtzConfig) {
		// A null configuration gives null, so callers can pass an absent configuration straight
		// through.
		if(soapPtzConfig == null) {
			return null;
		}

		// A missing default speed throws NullPointerException, while a missing pan/tilt or zoom
		// part inside it becomes null. Missing pan/tilt or zoom limits are left null.
		PanTilt defaultSpeedPanTilt = fromSoap(soapPtzConfig.getDefaultPTZSpeed().getPanTilt());
		Zoom defaultSpeedZoom = fromSoap(soapPtzConfig.getDefaultPTZSpeed().getZoom());
		Space2D space2D = fromSoap(soapPtzConfig.getPanTiltLimits());
		Space1D space1D = fromSoap(soapPtzConfig.getZoomLimits());
		// Reduces the timeout to a whole number of seconds. toSoap builds the duration again from
		// that same count.
		int defaultPtzTimeout = DurationImpl.toSeconds(soapPtzConfig.getDefaultPTZTimeout());

		// The constructor takes its arguments by position. The spaces go in pairs of pan/tilt then
		// zoom, ordered absolute, relative, continuous. Swapping two of these string arguments
		// would compile and still store them in the wrong fields.
		return new PtzConfiguration	(soapPtzConfig.getToken(), soapPtzConfig.getName(),
						soapPtzConfig.getUseCount(), soapPtzConfig.getNodeToken(),
						soapPtzConfig.getDefaultAbsolutePantTiltPositionSpace(), soapPtzConfig.getDefaultAbsoluteZoomPositionSpace(),
						soapPtzConfig.getDefaultRelativePanTiltTranslationSpace(), soapPtzConfig.getDefaultRelativeZoomTranslationSpace(),
						soapPtzConfig.getDefaultContinuousPanTiltVelocitySpace(), soapPtzConfig.getDefaultContinuousZoomVelocitySpace(),
						defaultSpeedPanTilt, defaultSpeedZoom, defaultPtzTimeout,space2D,space1D);

	}

	/**
	 * Missing zoom limits give null, but a present limit must carry a range.
	 */
	private static Space1D fromSoap(ZoomLimits zoomLimits) {
		if (zoomLimits == null) {
			return null;
		}
		Space1DDescription range = zoomLimits.getRange();
		return fromSoap(range);
	}

	/**
	 * There is no null check here, so the description and its X range must both be present. List
	 * elements and limit ranges all pass through this method.
	 */
	private static Space1D fromSoap(Space1DDescription range) {
		return new Space1D(range.getURI(), range.getXRange().getMin(), range.getXRange().getMax());
	}

	private static Space2D fromSoap(PanTiltLimits panTiltLimits) {
		if (panTiltLimits == null) {
			return null;
		}
		Space2DDescription range = panTiltLimits.getRange();
		return fromSoap(range);
	}

	/**
	 * Reads both the X and Y ranges directly, so both must be set.
	 */
	private static Space2D fromSoap(Space2DDescription range) {
		return new Space2D(range.getURI(), range.getXRange().getMin(), range.getXRange().getMax(), range.getYRange().getMin(), range.getYRange().getMax());
	}

	/**
	 * Converts from {@link PtzConfiguration} to the corresponding SOAP {@link PTZConfiguration}.
	 *
	 */
	public static PTZConfiguration toSoap(PtzConfiguration ptzConfig) {
		if(ptzConfig == null) {
			return null;
		}

		// Builds a fresh SOAP object and copies the scalar fields one to one. Nested parts are
		// converted by the overloads below.
		PTZConfiguration soapPTZ = new PTZConfiguration();

		soapPTZ.setToken(ptzConfig.getToken());
		soapPTZ.setName(ptzConfig.getName());
		soapPTZ.setUseCount(ptzConfig.getUseCount());

		soapPTZ.setNodeToken(ptzConfig.getNodeToken());
		soapPTZ.setDefaultAbsolutePantTiltPositionSpace(ptzConfig.getAbsolutePantTiltPositionSpace());
		soapPTZ.setDefaultAbsoluteZoomPositionSpace(ptzConfig.getAbsoluteZoomPositionSpace());
		soapPTZ.setDefaultContinuousPanTiltVelocitySpace(ptzConfig.getContinuousPanTiltVelocitySpace());
		soapPTZ.setDefaultContinuousZoomVelocitySpace(ptzConfig.getContinuousZoomVelocitySpace());
		soapPTZ.setDefaultRelativePanTiltTranslationSpace(ptzConfig.getRelativePanTiltTranslationSpace());
		soapPTZ.setDefaultRelativeZoomTranslationSpace(ptzConfig.getRelativeZoomTranslationSpace());
		// The timeout in whole seconds becomes a BigDecimal duration. For example, 10 becomes a
		// duration built from BigDecimal 10.
		soapPTZ.setDefaultPTZTimeout(new DurationImpl(new BigDecimal(ptzConfig.getDefaultPtzTimeout())));
		// The speed is left null only when both default speeds are null. If just one of them is
		// set, the PTZSpeed carries that part and a null for the other.
		soapPTZ.setDefaultPTZSpeed(toSoapSpeed(ptzConfig.getDefaultPanTiltSpeed(), ptzConfig.getDefaultZoomSpeed()));
		soapPTZ.setPanTiltLimits(toSoap(ptzConfig.getPanTiltLimits()));
		soapPTZ.setZoomLimits(toSoap(ptzConfig.getZoomLimits()));

		return soapPTZ;
	}

	/**
	 * Null gives null. Otherwise a new vector copies the space URI and both coordinates.
	 */
	public static Vector2D toSoap(PanTilt panTilt) {
		Vector2D soapPanTilt = null;
		if (panTilt != null) {
			soapPanTilt = new Vector2D();
			soapPanTilt.setSpace(panTilt.getSpace());
			soapPanTilt.setX(panTilt.getX());
			soapPanTilt.setY(panTilt.getY());
		}
		return soapPanTilt;
	}

	/**
	 * Same as the pan/tilt form, with a single X coordinate.
	 */
	public static Vector1D toSoap(Zoom zoom) {
		Vector1D soapZoom = null;
		if (zoom != null) {
			soapZoom = new Vector1D();
			soapZoom.setSpace(zoom.getSpace());
			soapZoom.setX(zoom.getX());
		}
		return soapZoom;
	}

	/**
	 * Builds the nested chain PanTiltLimits, Space2DDescription, then one FloatRange per axis. It
	 * uses new objects on each call, so the result shares nothing with the input.
	 */
	public static PanTiltLimits toSoap(Space2D ptLimits) {
		if (ptLimits == null) {
			return null;
		}
		PanTiltLimits soapPtLimits = new PanTiltLimits();
		Space2DDescription ptRange = new Space2DDescription();
		ptRange.setURI(ptLimits.getSpaceUri());
		FloatRange xRange = new FloatRange();
		xRange.setMin(ptLimits.getXRangeMin());
		xRange.setMax(ptLimits.getXRangeMax());
		ptRange.setXRange(xRange);
		FloatRange yRange = new FloatRange();
		yRange.setMin(ptLimits.getYRangeMin());
		yRange.setMax(ptLimits.getYRangeMax());
		ptRange.setYRange(yRange);
		soapPtLimits.setRange(ptRange);
		return soapPtLimits;
	}

	/**
	 * Same nesting as the pan/tilt limits, but with only an X range.
	 */
	public static ZoomLimits toSoap(Space1D space1D) {
		if (space1D == null) {
			return null;
		}
		final ZoomLimits soapZoomLimits = new ZoomLimits();
		Space1DDescription zoomRange = new Space1DDescription();
		zoomRange.setURI(space1D.getSpaceUri());
		FloatRange zxRange = new FloatRange();
		zxRange.setMin(space1D.getXRangeMin());
		zxRange.setMax(space1D.getXRangeMax());
		zoomRange.setXRange(zxRange);
		soapZoomLimits.setRange(zoomRange);
		return soapZoomLimits;
	}

	/**
	 * Keeps the input order. A null list gives null, an empty list gives an empty list, and a null
	 * element becomes a null entry.
	 */
	public static List<PanTiltLimits> toSoapPtLimits(final List<Space2D> limitsList) {
		if (limitsList == null) return null;
		List<PanTiltLimits> soapList = new ArrayList<>();
		for(Space2D space2D : limitsList) {
			soapList.add(toSoap(space2D));
		}
		return soapList;
	}

	/**
	 * Same rules as toSoapPtLimits: order is kept, and null elements map to null entries.
	 */
	public static List<ZoomLimits> toSoapZoomLimits(final List<Space1D> limitsList) {
		if (limitsList == null) return null;
		List<ZoomLimits> soapList = new ArrayList<>();
		for(Space1D panTiltLimits : limitsList) {
			soapList.add(toSoap(panTiltLimits));
		}
		return soapList;
	}

	/**
	 * Null gives null, but each element must be non-null with its ranges set, because the element
	 * converter does not check.
	 */
	public static List<Space2D> fromSoapSpace2D(List<Space2DDescription> soapList) {
		if (soapList == null) {
			return null;
		}
		final List<Space2D> list = new ArrayList<>();
		for(Space2DDescription panTiltRange : soapList) {
			list.add(fromSoap(panTiltRange));
		}
		return list;
	}

	/**
	 * Same contract as fromSoapSpace2D, using the one-axis converter.
	 */
	public static List<Space1D> fromSoapSpace1D(final List<Space1DDescription> soapList) {
		if (soapList == null) {
			return null;
		}
		final List<Space1D> list = new ArrayList<>();
		for(Space1DDescription zoomRange : soapList) {
			list.add(fromSoap(zoomRange));
		}
		return list;
	}

	/**
	 * Converts a list of SOAP {@link PTZPreset} to a list of {@link PtzPreset}.
	 *
	 */
	public static List<PtzPreset> fromSoapPresets(final List<PTZPreset> soapList) {
		// Null gives null. The output keeps the order of the input presets, one result per preset.
		if(soapList == null) {
			return null;
		}

		List<PtzPreset> list = new ArrayList<>();
		for(PTZPreset preset : soapList) {
			list.add(fromSoap(preset));
		}
		return list;
	}

	/**
	 * Converts from SOAP {@link PTZPreset} type to corresponding {@link PtzPreset}.
	 *
	 */
	private static PtzPreset fromSoap(final PTZPreset soapPreset) {
		// The preset must have a position. A missing pan/tilt or zoom inside that position becomes
		// null.
		PanTilt panTiltPosition = fromSoap(soapPreset.getPTZPosition().getPanTilt());
		Zoom zoomPosition = fromSoap(soapPreset.getPTZPosition().getZoom());

		return new PtzPreset(soapPreset.getToken(), soapPreset.getName(), panTiltPosition, zoomPosition);
	}

	private static PanTilt fromSoap(final Vector2D soapPanTilt) {
		if(soapPanTilt == null) {
			return null;
		}
		return new PanTilt(soapPanTilt.getSpace(), soapPanTilt.getX(),
				soapPanTilt.getY());
	}

	private static Zoom fromSoap(final Vector1D soapZoom) {
		if (soapZoom == null) {
			return null;
		}
		return new Zoom(soapZoom.getSpace(), soapZoom.getX());
	}

	/**
	 * Creates a PTZSpeed from pan/tilt and zoom speeds; returns null if both are null.
	 *
	 */
	public static PTZSpeed toSoapSpeed(PanTilt panTiltSpeed, Zoom zoomSpeed) {
		// Returning null when both parts are absent lets the configuration leave its default speed
		// unset.
		if(panTiltSpeed == null && zoomSpeed == null) {
			return null;
		}

		PTZSpeed soapSpeed = new PTZSpeed();
		soapSpeed.setPanTilt(toSoap(panTiltSpeed));
		soapSpeed.setZoom(toSoap(zoomSpeed));

		return soapSpeed;
	}

	/**
	 * Unlike toSoapSpeed, this always returns a vector, even when both arguments are null. In that
	 * case both parts are null.
	 */
	public static PTZVector toSoap(PanTilt panTiltPosition, Zoom zoomPosition) {
		PTZVector soapVector = new PTZVector();
		soapVector.setPanTilt(toSoap(panTiltPosition));
		soapVector.setZoom(toSoap(zoomPosition));

		return soapVector;
	}

	public static PtzStatus fromSoap(final PTZStatus soapStatus) {
		// Position, move status and UTC time must all be present. The error string is copied as it
		// is, null included.
		PanTilt positionPanTilt = fromSoap(soapStatus.getPosition().getPanTilt());
		Zoom positionZoom = fromSoap(soapStatus.getPosition().getZoom());
		PtzStatus.MoveStatus moveStatusPanTilt = fromSoap(soapStatus.getMoveStatus().getPanTilt());
		PtzStatus.MoveStatus moveStatusZoom = fromSoap(soapStatus.getMoveStatus().getZoom());
		String error = soapStatus.getError();
		XMLGregorianCalendar xmlCalendar = soapStatus.getUtcTime();
		// Converts through GregorianCalendar, which takes the calendar's zone offset into account.
		// For example, 1970-01-01T00:00:01Z gives 1000 milliseconds.
		long utcTime = xmlCalendar.toGregorianCalendar().getTimeInMillis();
		return new PtzStatusImpl(positionPanTilt, positionZoom, moveStatusPanTilt, moveStatusZoom, error, utcTime);
	}

	private static PtzStatus.MoveStatus fromSoap(final MoveStatus moveStatus) {
		// Switching on a null enum throws NullPointerException, so both move-status parts must be
		// set.
		switch (moveStatus) {
			case IDLE:
				return PtzStatus.MoveStatus.IDLE;
			case MOVING:
				return PtzStatus.MoveStatus.MOVING;
			case UNKNOWN:
				return PtzStatus.MoveStatus.UNKNOWN;
			// Any schema constant not listed above maps to UNKNOWN instead of failing.
			default:
				return PtzStatus.MoveStatus.UNKNOWN;
		}
	}
}
