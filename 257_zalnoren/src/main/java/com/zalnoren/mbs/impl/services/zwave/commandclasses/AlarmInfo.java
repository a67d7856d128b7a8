/*
 * Caches and queries a Z-Wave device's Alarm (Notification) command class capabilities. fillCache
 * fetches the supported alarm types when the class version is 2 or more, and for version 3 or more
 * fetches the supported events for each certified type. It keeps both results in two fields that
 * the cached getters copy out, store and restore serialize, and toString renders. Each query
 * method sends one command through sendMayBeMultiChannel and checks the reply's command number
 * before parsing it. The class version, read at construction and retried in fillCache while it is
 * -1, decides which cache sections exist.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves a single device endpoint (instance) in one security mode, and the version
 * annotations accept every class version from 1 upward.
 */
@CommandClass(CCAlarm.COMMAND_CLASS_ALARM)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Command Class Alarm")
@PlaceHolder(false)
@LogSource
public class AlarmInfo
		extends TZWaveCommandClass
		implements
		CCAlarm,
		ClassInfoProvider {

	/**
	 * Every trace call below is guarded by logger.enabled, so its argument arrays and boxed values
	 * are only built when tracing is on.
	 */
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(AlarmInfo.class);

	/**
	 * Layout 1 holds only the alarm-types section, with a bare length before the bitmask bytes.
	 * Layout 2 writes the bitmask through writeByteArray's presence flag and adds the events
	 * section.
	 */
	private final static int DATA_VERSION_01 = 1;
	private final static int DATA_VERSION_02 = 2;

	/**
	 * A value of -1 means the device has not reported a version yet. The value gates the cache
	 * sections in fillCache, store, restore and toString.
	 */
	protected int ccAlarmVer;
	private SupportedAlarmTypesReport suppAlarmTypesReport;
	/**
	 * When non-null, fillCache builds the alarm-types report from the byte array stored under key
	 * 8 instead of querying the device.
	 */
	private final Map buggyCmd2Param;
	/**
	 * Keyed by notification type. It stays null until fillCache or restore creates it, and each of
	 * those assigns a whole new map.
	 */
	private HashMap<Integer, SupportedEventsReport> supportedEventsReportHashMap = null;

	/**
	 * The version read here may be -1, in which case fillCache asks the device again before
	 * deciding what to fetch.
	 */
	public AlarmInfo( ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure, Map buggyCmdsInfo ) {
		super( ctrl, dev.zwdev, instance, isSecure );
		ccAlarmVer = this.dev.getVersion( COMMAND_CLASS_ALARM, isSecure );
		this.buggyCmd2Param = buggyCmdsInfo;
	}

	/**
	 * Returns true when the version is still unknown after the retry. Otherwise it returns true
	 * only when this call added an alarm-types report or at least one events entry.
	 */
	@Override
	public boolean fillCache() throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 72, 1, "filling cache...", new Object[0] );

		if ( ccAlarmVer == -1 ) {
			ccAlarmVer = dev.getVersion( COMMAND_CLASS_ALARM, isSecure );
			if ( ccAlarmVer == -1 ) {
				if ( logger.enabled )
					logger.trace_debug_new( "AlarmInfo.java", 78, 1, "version N/A", new Object[0] );
				return true;
			}
		}
		boolean res = false;
		if ( ccAlarmVer >= 2 ) {
			// The alarm types are fetched only once, and later calls keep the existing report.
			if ( suppAlarmTypesReport == null ) {
				// 8 = SUPPORTED_ALARM_TYPES_REPORT
				suppAlarmTypesReport = buggyCmd2Param == null ? getSupportedAlarmTypes()
						: new SupportedAlarmTypesReport( ( byte[] )buggyCmd2Param.get( new Integer( 8 )) );
				res = true;
			}
		}
		// The events query depends on the certified bitmask, so it needs the alarm-types report
		// from the step above. The types that parseBitmask returns decide which GETs are sent.
		if ( ccAlarmVer >= 3 && suppAlarmTypesReport != null ) {
			int[] notifTypes = SupportedAlarmTypesReport.parseBitmask( suppAlarmTypesReport.zwaveCertifiedAlarmTypesBitmask );
			if ( notifTypes != null ) {
				// The map is assigned before the loop fills it. If a getSupportedEvents call
				// throws, the entries already added stay in the map, and the next call completes
				// only the missing ones through the else branch.
				if ( supportedEventsReportHashMap == null ) {
					supportedEventsReportHashMap = new HashMap<>();
					for ( int i = 0 ; i < notifTypes.length ; i++ ) {
						supportedEventsReportHashMap.put( notifTypes[i], getSupportedEvents( notifTypes[i] ) );
					}
					res = true;
				} else {
					for ( int i = 0 ; i < notifTypes.length ; i++ ) {
							if ( supportedEventsReportHashMap.get( notifTypes[i] ) == null ) { // Get the value for the missing key
								supportedEventsReportHashMap.put( notifTypes[i], getSupportedEvents( notifTypes[i] ) );
								res = true;
							}
					}
				}
			}
		}
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 113, 1, "fillCache result:  %b", new Object[] { Boolean.valueOf( res )} );
		return res;
	}

	/**
	 * ***********************************
	 * CCAlarm
	 * ***********************************
	 */
	@Override
	public SupportedAlarmTypesReport getCachedSupportedAlarmTypes() {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 120, 3, " ", new Object[0] );
		// Returns a new report built from the cached one rather than the cached object itself, or
		// null if nothing is cached.
		return suppAlarmTypesReport != null ? new SupportedAlarmTypesReport( suppAlarmTypesReport ) : null;
	}


	@Override
	public byte[] getCachedSupportedEvents( int notificationType ) {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 128, 4, "notificationType: %d", new Object[] { Integer.valueOf( notificationType )} );
		// Returns a fresh copy of the bitmask, so a caller's changes do not reach the cache. The
		// result is null when there is no map or no entry for the type.
		if (supportedEventsReportHashMap != null) {
			SupportedEventsReport currentReport = supportedEventsReportHashMap.get( notificationType );
			if (currentReport != null) {
				int len = currentReport.supportedEventsBitmask.length;
				byte[] copyArr = new byte[len];
				System.arraycopy(currentReport.supportedEventsBitmask, 0, copyArr, 0, len);
				return copyArr;
			}
		}
		return null;
	}

	/**
	 * The array follows HashMap iteration order, not the order of notification types. Its elements
	 * are the cached report objects themselves.
	 */
	public SupportedEventsReport[] getCachedSupportedEvents() {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 148, 4, "get cached events for all supported notification types", new Object[0] );

		if ( supportedEventsReportHashMap != null ) {
			int position = 0;
			SupportedEventsReport[] copyArr =
					new SupportedEventsReport[supportedEventsReportHashMap.size()];
			for ( SupportedEventsReport eventsReport : supportedEventsReportHashMap.values() ) {
				copyArr[position] = eventsReport;
				position++;
			}
			return copyArr;
		} else {
			return null;
		}
	}

	/**
	 * Always writes layout 2. First comes the int version word. When the class version is 2 or
	 * more, it writes a presence boolean, the proprietary flag and the flagged bitmask. When the
	 * class version is 3 or more, it writes a presence boolean, the entry count, and then for each
	 * entry the int type and a flagged bitmask.
	 */
	@Override
	public void store( OutputStream os ) throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 164, 12, "storing data...", new Object[0] );

		/* start storing data */

		PDataStream.writeInt( DATA_VERSION_02, os );

		// The stream has no section markers, so these gates must match the ones in restore.
		// Restoring with a different ccAlarmVer than the one used here reads fields out of step.
		if ( ccAlarmVer >= 2 ) {
			boolean hasCachedAlarmTypes = ( suppAlarmTypesReport != null );
			PDataStream.writeBoolean( hasCachedAlarmTypes, os );
			if ( hasCachedAlarmTypes ) {
				PDataStream.writeBoolean( suppAlarmTypesReport.hasProprietaryAlarmTypes, os );
				writeByteArray( suppAlarmTypesReport.zwaveCertifiedAlarmTypesBitmask, os );
				if ( logger.enabled )
					logger.trace_debug_new( "AlarmInfo.java", 178, 12, "stored successfully SupportedAlarmTypes", new Object[0] );
			}
		}
		// store supported notification events
		if ( ccAlarmVer >= 3 ) {
            boolean hasCachedNotifEvents = (supportedEventsReportHashMap != null);
            PDataStream.writeBoolean( hasCachedNotifEvents, os );
            if ( hasCachedNotifEvents ) {
                PDataStream.writeInt( supportedEventsReportHashMap.size(), os);
                for ( SupportedEventsReport supportedEventsReport : supportedEventsReportHashMap.values() ) {
                    // A null entry is written as type -1 with an empty array, so the number of
                    // entries written still matches the count above. After restore it comes back
                    // as key -1 with a zero-length bitmask, not as null.
                    PDataStream.writeInt( supportedEventsReport != null ? supportedEventsReport.notificationType : -1 , os);
                    writeByteArray( ( supportedEventsReport != null ? supportedEventsReport.supportedEventsBitmask : new byte[0] ), os );
                }
                if ( logger.enabled )
                    logger.trace_debug_new( "AlarmInfo.java", 197, 12, "stored successfully SupportedNotificationEvents", new Object[0] );
            }
		}

		/* end storing data */
	}

	@Override
	public void restore( InputStream is ) throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 205, 10, "restoring data...", new Object[0] );

		/* start restoring data */

		int dataVer = PDataStream.readInt( is );
		// The version word read first selects the layout; version 1 holds only the alarm-types
		// section and is read when the cached command class version is 2 or more, the same gate
		// under which that section is written.
		switch ( dataVer ) {

		case DATA_VERSION_01:
			if ( ccAlarmVer >= 2 ) {
				boolean hasCache = PDataStream.readBoolean( is );
				if ( hasCache ) {
					// In layout 1 the length int follows the proprietary flag directly, with no
					// presence flag. The array is allocated with that length and then filled byte
					// by byte.
					suppAlarmTypesReport = new SupportedAlarmTypesReport( PDataStream.readBoolean( is ), new byte[PDataStream.readInt( is )] );
					for ( int i = 0 ; i < suppAlarmTypesReport.zwaveCertifiedAlarmTypesBitmask.length ; i++ )
						suppAlarmTypesReport.zwaveCertifiedAlarmTypesBitmask[i] = PDataStream.readByte( is );

					if ( logger.enabled )
						logger.trace_debug_new( "AlarmInfo.java", 218, 10, "[DATA_VER_01] restored successfully  suppAlarmTypesRep=  %s", new Object[] { suppAlarmTypesReport} );
				}
			}
			break;
		case DATA_VERSION_02:
			if ( ccAlarmVer >= 2 ) {
				boolean hasCachedNotifTypes = PDataStream.readBoolean( is );
				if ( hasCachedNotifTypes ) {
					// In layout 2 the bitmask goes through readByteArray, so it is null when the
					// stored presence flag was false.
					suppAlarmTypesReport = new SupportedAlarmTypesReport();
					suppAlarmTypesReport.hasProprietaryAlarmTypes = PDataStream.readBoolean( is );
					suppAlarmTypesReport.zwaveCertifiedAlarmTypesBitmask = readByteArray( is );
					if ( logger.enabled )
						logger.trace_debug_new( "AlarmInfo.java", 230, 10, "[DATA_VER_02] restored successfully  suppAlarmTypesRep= %s", new Object[] { suppAlarmTypesReport} );
				}
			}
			if ( ccAlarmVer >= 3 ) {
				boolean hasCachedNotifEvents = PDataStream.readBoolean( is );
				if ( hasCachedNotifEvents ) {
					// Replaces any map already held. Each entry is rebuilt under the type read
					// from the stream, in the order it was written.
					supportedEventsReportHashMap = new HashMap<>();
					int len = PDataStream.readInt( is );
					for ( int i = 0; i < len; i++ ) {
						int notifType = PDataStream.readInt( is );
						byte[] suppEvtBitmask= readByteArray( is );
						supportedEventsReportHashMap.put( notifType, new SupportedEventsReport( notifType , suppEvtBitmask ) );
					}
					if ( logger.enabled )
						logger.trace_debug_new( "AlarmInfo.java", 246, 10, "[DATA_VER_03] restored successfully suppNotifEventsRepArr", new Object[0] );
				}
			}
			break;
		default:
			// Any version word other than 1 or 2 aborts before any field is changed.
			throw new IOException( "Unsupported data version: " + dataVer );
		}

		/* end restoring data */
	}

	/**
	 * Version exactly 2 prints an "Alarm" block only when types are cached. Versions above 2
	 * always print a "Notification" header. Version 1 or -1 appends nothing and returns sb
	 * unchanged.
	 */
	@Override
	public StringBuffer toString( StringBuffer sb ) {
		if ( ccAlarmVer == 2 && suppAlarmTypesReport != null ) {
			sb.append( "\tAlarm" ).append( ( instance > 0 ? "(" + instance + ")" : "" ) ).append( ":" );
			sb.append( "\r\n\t\tHas proprietary alarm types:\t" ).append( suppAlarmTypesReport.hasProprietaryAlarmTypes );

			int[] suppTypes = SupportedAlarmTypesReport.parseBitmask( suppAlarmTypesReport.zwaveCertifiedAlarmTypesBitmask );
			sb.append( "\r\n\t\tSupported Z-Wave alarm types:\t" );
			sb.append( suppTypes != null ? Util.toHexString( suppTypes ) : "Not Available." ).append( "\r\n" );
		} else if ( ccAlarmVer > 2 ) {
			sb.append( "\tNotification" ).append( ( instance > 0 ? "(" + instance + ")" : "" ) ).append( ":" );
			if ( suppAlarmTypesReport != null) {
				sb.append( "\r\n\t\tHas proprietary notification types:\t" ).append( suppAlarmTypesReport.hasProprietaryAlarmTypes );

				int[] suppTypes = SupportedAlarmTypesReport.parseBitmask( suppAlarmTypesReport.zwaveCertifiedAlarmTypesBitmask );
				sb.append( "\r\n\t\tSupported Z-Wave notification types:\t" );
				sb.append( suppTypes != null ? Util.toHexString( suppTypes ) : "Not Available." );
			}
			if ( supportedEventsReportHashMap != null ) {
                sb.append("\r\n\t\tSupported Notification events:\r\n");
				for ( SupportedEventsReport eventReportObject : supportedEventsReportHashMap.values() ) {
                    if ( eventReportObject != null ) {
                        sb.append("\t\t\tNotification type:\t").append(Util.toHexString(eventReportObject.notificationType));
                        // The event bitmask is decoded with the same parseBitmask used for the
                        // alarm types, and an entry whose bitmask gives null prints only its type.
                        int[] notifEvents = SupportedAlarmTypesReport.parseBitmask(eventReportObject.supportedEventsBitmask);
                        if ( notifEvents != null ) {
                            sb.append(", Supported Events:\t").append(notifEvents  != null ? Util.toHexString(notifEvents) : "Not Available.");
                        }
                        sb.append("\r\n");
                    }
				}
			} else {
				sb.append( "\r\n" );
			}
		}
		return sb;
	}

	/**
	 * The counterpart of writeByteArray. A false flag yields null, and a true flag with length 0
	 * yields an empty array, so null and empty stay distinct.
	 */
	private byte[] readByteArray( InputStream is ) throws IOException {
		boolean hasCache = PDataStream.readBoolean( is );
		if ( hasCache ) {
			int len = PDataStream.readInt( is );
			byte[] res = new byte[len];
			for ( int i = 0 ; i < len ; i++ ) {
				res[i] = PDataStream.readByte( is );
			}
			return res;
		}
		return null;
	}

	/**
	 * For example, {0x05, 0x10} is written as true, the int 2, then 0x05 and 0x10. A null array is
	 * written as a single false.
	 */
	private void writeByteArray( byte[] arr, OutputStream os ) throws IOException {
		boolean hasCache = arr != null;
		PDataStream.writeBoolean( hasCache, os );
		if ( hasCache ) {
			PDataStream.writeInt( arr.length, os );
			for ( int i = 0 ; i < arr.length ; i++ ) {
				PDataStream.writeByte( arr[i], os );
			}
		}
	}

	@Override
	public int getCommandClass() {

		return COMMAND_CLASS_ALARM;
	}

	@Override
	public void resetFailCounter() {
		fic.resetCounters();
	}

	/**
	 * ***********************************
	 * CCAlarm
	 * ***********************************
	 */
	@Override
	public AlarmReport getAlarmType( int alarmType ) throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 352, 2, " get alarmType: %d", new Object[] { Integer.valueOf( alarmType )} );
		/* start transaction */
		ZWaveMessage[] resp = new ZWaveMessage[1];
		// command 4 = GET
		sendMayBeMultiChannel( COMMAND_CLASS_ALARM, 4, new byte[] { ( byte )alarmType}, resp );

		/* end transaction */
		// command 5 = REPORT
		if ( checkExpectedReport( COMMAND_CLASS_ALARM, 5, resp[0] ) ) {
			AlarmReport rep = AlarmReport.parseAlarmReport( resp[0].getParameters(), 1 );
			if ( logger.enabled )
				logger.trace_debug_new( "AlarmInfo.java", 364, 2, "received alarmReport: %s", new Object[] { rep} );
			return rep;
		}
		throw handleUnexpectedMessageAndException( resp[0] );
	}

	/**
	 * Sends the two-byte GET and parses the REPORT in its version 2 form. Both values are cut to
	 * their low byte.
	 */
	@Override
	public AlarmReport getAlarmType( int alarmTypeV1, int zwaveAlarmType ) throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 375, 2, " get alarmType: %d zwaveAlarmType: %d", new Object[] { Integer.valueOf( alarmTypeV1 ), Integer.valueOf( zwaveAlarmType )} );
		byte[] params = { ( byte )alarmTypeV1, ( byte )zwaveAlarmType};
		ZWaveMessage[] resp = new ZWaveMessage[1];
		sendMayBeMultiChannel( COMMAND_CLASS_ALARM, 4, params, resp );

		if ( checkExpectedReport( COMMAND_CLASS_ALARM, 5, resp[0] ) ) {
			AlarmReport rep = AlarmReport.parseAlarmReport( resp[0].getParameters(), 2 );
			if ( logger.enabled )
				logger.trace_debug_new( "AlarmInfo.java", 388, 2, "received alarmReport: %s", new Object[] { rep} );
			return rep;
		}
		throw handleUnexpectedMessageAndException( resp[0] );
	}

	/**
	 * Passes no response holder, so no reply is checked after the SET is sent.
	 */
	@Override
	public void setAlarmType( int alarmType, int alarmStatus ) throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 399, 11, " set sending unsolicited reports alarmType: %d, alarmStatus: %d", new Object[] { Integer.valueOf( alarmType ), Integer.valueOf( alarmStatus )} );
		/* start transaction */
		// command 6 = SET
		sendMayBeMultiChannel( COMMAND_CLASS_ALARM, 6, new byte[] { ( byte )alarmType, ( byte )alarmStatus}, null );
		/* end transaction */
	}

	/**
	 * Sends the GET with no parameters. Any reply other than command 8 raises the exception from
	 * handleUnexpectedMessageAndException.
	 */
	@Override
	public SupportedAlarmTypesReport getSupportedAlarmTypes() throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 409, 6, " get supported alarm types...", new Object[0] );

		/* start transaction */
		ZWaveMessage[] resp = new ZWaveMessage[1];
		// command 7 = SUPPORTED_ALARM_TYPES_GET
		sendMayBeMultiChannel( COMMAND_CLASS_ALARM, 7, null, resp );
		/* end transaction */

		// command 8 = SUPPORTED_ALARM_TYPES_REPORT
		if ( checkExpectedReport( COMMAND_CLASS_ALARM, 8, resp[0] ) ) {

			// The same constructor is fed the raw parameter bytes here and the byte array from the
			// map in fillCache.
			SupportedAlarmTypesReport suppTypesRep = new SupportedAlarmTypesReport( resp[0].getParameters() );
			if ( logger.enabled )
				logger.trace_debug_new( "AlarmInfo.java", 420, 6, "received supportedAlarmTypesReport: %s", new Object[] { suppTypesRep} );
			return suppTypesRep;
		} else {
			throw handleUnexpectedMessageAndException( resp[0] );
		}
	}

	/**
	 * Sends the one-byte GET (command 1) for a single type. Any reply other than command 2 raises
	 * the exception from handleUnexpectedMessageAndException.
	 */
	@Override
	public SupportedEventsReport getSupportedEvents( int notificationType ) throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 430, 7, "get supported events for notificationType: %s", new Object[] { Integer.valueOf( notificationType )} );

		/* start transaction */
		ZWaveMessage[] resp = new ZWaveMessage[1];
		// command 1 = SUPPORTED_NOTIFICATION_EVENTS_GET
		sendMayBeMultiChannel( COMMAND_CLASS_ALARM, 1, new byte[] { ( byte )notificationType}, resp );
		/* end transaction */

		// command 2 = SUPPORTED_NOTIFICATION_EVENTS_REPORT
		if ( checkExpectedReport( COMMAND_CLASS_ALARM, 2, resp[0] ) ) {

			SupportedEventsReport rep = new SupportedEventsReport( resp[0].getParameters() );
			if ( logger.enabled )
				logger.trace_debug_new( "AlarmInfo.java", 441, 7, "received SupportedEventsReport: %s", new Object[] { rep} );
			return rep;
		} else {
			throw handleUnexpectedMessageAndException( resp[0] );
		}
	}

	/**
	 * A live query that reads and writes no cache field. It fetches the alarm types again, then
	 * sends one events GET for each type that parseBitmask returns, in that order. It returns null
	 * when parseBitmask gives null. A failure on any type throws and discards the reports already
	 * received.
	 */
	public SupportedEventsReport[] getSupportedEvents() throws IOException {
		if ( logger.enabled )
			logger.trace_debug_new( "AlarmInfo.java", 451, 7, "get supported events for all allowed notification types.", new Object[0] );
		SupportedAlarmTypesReport suppAlarmTypesRep = getSupportedAlarmTypes();
		int[] notifTypes = SupportedAlarmTypesReport.parseBitmask( suppAlarmTypesRep.zwaveCertifiedAlarmTypesBitmask );
		SupportedEventsReport[] suppNotifEventsRepArr = null;

		if ( notifTypes != null ) {
			suppNotifEventsRepArr = new SupportedEventsReport[notifTypes.length];
			for ( int i = 0 ; i < notifTypes.length ; i++ ) {
				suppNotifEventsRepArr[i] = getSupportedEvents( notifTypes[i] );
			}
		}

		return suppNotifEventsRepArr;
	}

}
