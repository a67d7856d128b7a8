/*
 * Maps one State element of a sequence document through JAXB, which fills the private fields from
 * the id, target and type attributes and from whichever action child elements are present. Each
 * action child lands in its own field, so a field stays null when its element is absent. Each has
 * method tests exactly that null, and callers check it before reading the matching getter. Camera,
 * web request and mathematical operation children are held as plain Object, so only their presence
 * can be checked. The outgoing link comes from the Transition child, exposed both directly and as
 * a list.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "State")
public class StateV1 implements ManualSequenceElementV1 {

	@XmlAttribute(name = "id")
	private String id;
	
	@XmlAttribute(name = "target")
	private String target;
	
	@XmlAttribute(name = "type")
	private String type;

	@XmlElement(name = "Delay")
	private DelayStateV1 delay;
	
	@XmlElement(name = "HouseStatusAction")
	private HouseStatusStateV1 houseStatus;

	@XmlElement(name = "FieldBusAction")
	private FieldBusStateV1 fieldbus;
	
	@XmlElement(name = "StopSequenceAction")
	private StopSequenceStateV1 stopSequence;
	
	/**
	 * Typed as Object, so the content is not mapped to a class; hasCameraState is the only member
	 * here that reads it.
	 */
	@XmlElement(name = "CameraAction")
	private Object camera;
	
	@XmlElement(name = "WebRequest")
	private Object webRequest;
	
	@XmlElement(name = "TariffAction")
	private TariffStateV1 tariffAction;
	
	@XmlElement(name = "SequenceAction")
	private SequenceStateV1 sequenceAction;
	
	@XmlElement(name = "Notification")
	private NotificationStateV1 notification;
	
	@XmlElement(name = "DeviceAction")
	private DeviceStateV1 deviceAction;
	
	@XmlElement(name = "MathematicalOperation")
	private Object mathematicalOperation;
	
	@XmlElement(name = "Assign")
	private AssignStateV1 assignAction;
	
	@XmlElement(name = "Transition")
	private TransitionV1 transition;
	
	public String getId() {
		return this.id;
	}
	
	public String getTarget() {
		return target;
	}

	public String getType() {
		return type;
	}
	
	public boolean hasDelayState() {
		return this.delay != null;
	}
	
	public DelayStateV1 getDelayState() {
		return this.delay;
	}
	
	public boolean hasHouseStatusState() {
		return this.houseStatus != null;
	}
	
	public HouseStatusStateV1 getHouseStatusState() {
		return this.houseStatus;
	}

	public boolean hasFieldBusState() {
		return this.fieldbus != null;
	}
	
	public FieldBusStateV1 getFieldBusState() {
		return this.fieldbus;
	}
	
	public boolean hasStopSequenceState() {
		return this.stopSequence != null;
	}
	
	public StopSequenceStateV1 getStopSequenceState() {
		return this.stopSequence;
	}
	
	public boolean hasCameraState() {
		return this.camera != null;
	}
	
	public boolean hasWebRequestState() {
		return this.webRequest != null;
	}
	
	public boolean hasTariffState() {
		return this.tariffAction != null;
	}
	
	public TariffStateV1 getTariffState() {
		return this.tariffAction;
	}
	
	public boolean hasSequenceState() {
		return this.sequenceAction != null;
	}
	
	public SequenceStateV1 getSequenceState() {
		return this.sequenceAction;
	}
	
	public boolean hasNotificationState() {
		return this.notification != null;
	}
	
	public NotificationStateV1 getNotificationState() {
		return this.notification;
	}
	
	public boolean hasDeviceState() {
		return this.deviceAction != null;
	}
	
	public DeviceStateV1 getDeviceState() {
		return this.deviceAction;
	}
	
	/**
	 * True for a MathematicalOperation child, or for an Assign child whose own
	 * hasMathematicalState answers true. An Assign child that answers false leaves the result
	 * false when no MathematicalOperation child is present.
	 */
	public boolean hasMathematicalState() {
		return this.mathematicalOperation != null || (this.assignAction != null && this.assignAction.hasMathematicalState());
	}
	
	public TransitionV1 getTransition() {
		return this.transition;
	}
	
	/**
	 * Builds a fresh list on each call, holding zero or one entry: empty when no Transition child
	 * was read, otherwise just that transition.
	 */
	public List<TransitionV1> getAllTransitions() {
		List<TransitionV1> result = new ArrayList<>();
		TransitionV1 item = this.getTransition();
		if (item != null) {
			result.add(item);
		}
		
		return result;
	}
	
	/**
	 * Returns the same value as getTransition, because a State holds only the one Transition
	 * field.
	 */
	public TransitionV1 getTransitionForNextElement() {
		return this.getTransition();
	}
}
