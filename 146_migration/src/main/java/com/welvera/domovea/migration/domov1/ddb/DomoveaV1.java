/*
 * Root JAXB model of the domovea XML export read by the migration: each repeated child element is
 * bound to its own list, and the exDomusServer block is bound to a single configuration object.
 * Some lists hold link records instead of objects, such as HouseStatusRelationScheduledTriggerV1,
 * which pairs a houseStatusId with a scheduledTriggerId, and SequenceRelationHouseStatusV1, which
 * pairs a sequenceId with a houseStatusId. Every list getter passes its field through
 * ObjectUtils.clone.
 */
package com.welvera.domovea.migration.domov1.ddb;

import com.welvera.domovea.migration.domov1.ddb.automatism.ScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.housestatus.HouseStatusRelationScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.housestatus.HouseStatusV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.housestatus.SequenceRelationHouseStatusV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.CyclicTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.SequenceRelationCyclicTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.SequenceRelationScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.SequenceV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequencedata.SequenceDataV1;
import com.welvera.domovea.migration.domov1.ddb.camera.CameraV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceV1;
import com.welvera.domovea.migration.domov1.ddb.group.GroupCameraV1;
import com.welvera.domovea.migration.domov1.ddb.group.GroupDeviceV1;
import com.welvera.domovea.migration.domov1.ddb.group.GroupSequenceV1;
import com.welvera.domovea.migration.domov1.ddb.group.GroupV1;
import com.welvera.domovea.migration.domov1.ddb.measure.MeasureV1;
import com.welvera.domovea.migration.domov1.ddb.measure.SubscriptionV1;
import com.welvera.domovea.migration.domov1.ddb.measure.TariffV1;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="domovea")
public class DomoveaV1 {

	/**
	 * Bound to the single exDomusServer element and left null when the export has none.
	 */
	@XmlElement(name="exDomusServer")
	private DomoveaV1Configuration configuration;

	/**
	 * Each repeated device element becomes one entry, in document order, and the same holds for
	 * every list below.
	 */
	@XmlElement(name="device")
	private List<DeviceV1> devices;

	@XmlElement(name="camera")
	private List<CameraV1> cameras;

	/**
	 * Element names keep the export's own casing, such as Groups, GroupCamera, HouseStatus and
	 * Sequence beside lowercase device or tariff. JAXB matches names case-sensitively, so changing
	 * the case of one of these strings means that element is no longer read into the field.
	 */
	@XmlElement(name="Groups")
	private List<GroupV1> groups;

	@XmlElement(name="GroupCamera")
	private List<GroupCameraV1> groupsCamera;

	@XmlElement(name="groupdevice")
	private List<GroupDeviceV1> groupsDevice;

	@XmlElement(name="subscription")
	private List<SubscriptionV1> subscriptions;
	
	@XmlElement(name="tariff")
	private List<TariffV1> tariffs;
	
	/**
	 * deviceproperty elements are bound as measures, which fits ContentDataXml, where the
	 * devicepropertyid element is returned by getMeasureId.
	 */
	@XmlElement(name="deviceproperty")
	private List<MeasureV1> measures;

	@XmlElement(name="HouseStatus")
	private List<HouseStatusV1> houseStatus;
	
	@XmlElement(name="sequencedata")
	private List<SequenceDataV1> sequenceDatas;
	
	@XmlElement(name="scheduledtrigger")
	private List<ScheduledTriggerV1> scheduledTriggers;
	
	/**
	 * The name housestatusrscheduledtrigger keeps the export's spelling and equals the
	 * XmlRootElement name declared on HouseStatusRelationScheduledTriggerV1.
	 */
	@XmlElement(name="housestatusrscheduledtrigger")
	private List<HouseStatusRelationScheduledTriggerV1> houseStatusRelationScheduledTriggers;

	@XmlElement(name="Sequence")
	private List<SequenceV1> sequences;
	
	@XmlElement(name="groupsequence")
	private List<GroupSequenceV1> groupsSequence;
	
	/**
	 * Same spelling rule: sequencerhousestatus equals the root name on
	 * SequenceRelationHouseStatusV1.
	 */
	@XmlElement(name="sequencerhousestatus")
	private List<SequenceRelationHouseStatusV1> sequenceRelationHouseStatus;
	
	@XmlElement(name="sequencerscheduledtrigger")
	private List<SequenceRelationScheduledTriggerV1> sequenceRelationScheduledTriggers;
	
	@XmlElement(name="sequencercyclictrigger")
	private List<SequenceRelationCyclicTriggerV1> sequenceRelationCyclicTriggers;
	
	@XmlElement(name="cyclictrigger")
	private List<CyclicTriggerV1> cyclicTriggers;

	/**
	 * Returns the bound object itself, without ObjectUtils.clone, so changes a caller makes to it
	 * are seen through this instance.
	 */
	public DomoveaV1Configuration getDomoveaV1Configuration() {
		return configuration;
	}
	
	/**
	 * Unlike ContentXml.getDatas there is no null check before the clone, so when an element is
	 * absent ObjectUtils.clone receives null; this holds for every list getter here.
	 */
	public List<DeviceV1> getDevices() {
		return ObjectUtils.clone(devices);
	}
	
	public List<CameraV1> getCameras() {
		return ObjectUtils.clone(cameras);
	}
	
	public List<GroupV1> getGroups() {
		return ObjectUtils.clone(groups);
	}
	
	public List<GroupCameraV1> getGroupsCamera() {
		return ObjectUtils.clone(groupsCamera);
	}
	
	public List<GroupDeviceV1> getGroupsDevice() {
		return ObjectUtils.clone(groupsDevice);
	}
	
	public List<SubscriptionV1> getSubscriptions() {
		return ObjectUtils.clone(subscriptions);
	}
	
	public List<TariffV1> getTariffs() {
		return ObjectUtils.clone(tariffs);
	}
	
	public List<MeasureV1> getMeasures() {
		return ObjectUtils.clone(measures);
	}

	public List<HouseStatusV1> getHouseStatus() {
		return ObjectUtils.clone(houseStatus);
	}
	
	public List<SequenceDataV1> getSequenceDatas() {
		return ObjectUtils.clone(sequenceDatas);
	}

	/**
	 * The name is singular, but the whole scheduledtrigger list is returned.
	 */
	public List<ScheduledTriggerV1> getScheduledTrigger() {
		return ObjectUtils.clone(scheduledTriggers);
	}

	public List<HouseStatusRelationScheduledTriggerV1> getHouseStatusRelationScheduledTriggers() {
		return ObjectUtils.clone(houseStatusRelationScheduledTriggers);
	}

	public List<SequenceV1> getSequences() {
		return ObjectUtils.clone(sequences);
	}
	
	public List<GroupSequenceV1> getGroupsSequence() {
		return ObjectUtils.clone(groupsSequence);
	}

	public List<SequenceRelationHouseStatusV1> getSequenceRelationHouseStatus() {
		return ObjectUtils.clone(sequenceRelationHouseStatus);
	}

	public List<SequenceRelationScheduledTriggerV1> getSequenceRelationScheduledTriggers() {
		return ObjectUtils.clone(sequenceRelationScheduledTriggers);
	}

	public List<SequenceRelationCyclicTriggerV1> getSequenceRelationCyclicTriggers() {
		return ObjectUtils.clone(sequenceRelationCyclicTriggers);
	}

	public List<CyclicTriggerV1> getCyclicTriggers() {
		return ObjectUtils.clone(cyclicTriggers);
	}

}
