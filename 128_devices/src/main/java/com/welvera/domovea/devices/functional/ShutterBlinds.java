package com.welvera.domovea.devices.functional;

import com.welvera.domovea.devices.enums.ShutterOpenStateEnum;
import com.welvera.domovea.devices.enums.ShutterOpenStateIndicationTypeEnum;
import com.welvera.domovea.devices.enums.ShutterTypeEnum;
import com.zalnoren.mbs.services.fim.annotations.Attribute;
import com.zalnoren.mbs.services.fim.annotations.Attributes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * ShutterBlinds interface.
 */
@Item
@Name("ShutterBlinds")
@Version("1.1.0")
@Description("ShutterBlinds interface.")
public interface ShutterBlinds extends CommonDeviceFunctional {

    // ********** PROPERTIES ************ //
    /**
     * This value represents that the shutter device is either fully open, partially open or fully closed.
     */
    @Property
    @Attribute(name="device-domain", value = "true")
    @Description(value = "This value represents that the shutter device is either fully open, partially open or fully closed.")
    String PROPERTY_OPEN_STATE = "openState";


    /**
     * This value represents the shutter type.
     */
    @Property(access = "RWE")
    @Attributes(
            {
                    // The configuration triple makes the shutter type a device setting that
                    // changes configuration and is checked for read-only before a write. It is set
                    // with setShutterType, and the helpers hasSlats and canSetPosition are
                    // declared next to it.
                    @Attribute(name = "device-config", value = "true"),
                    @Attribute(name = "device-impact-configuration", value = "true"),
                    @Attribute(name = "device-check-read-only", value = "true")
            })
    @com.zalnoren.mbs.services.fim.annotations.Enum(
            {
                    // The numeric codes 0, 1 and 2 are the values exchanged for this property,
                    // with names shown to clients. They must stay aligned with ShutterTypeEnum,
                    // which the getter and setter use, so the codes should not be renumbered or
                    // reordered.
                    @EnumConst(name = "SHUTTER", value = "0"),
                    @EnumConst(name = "SHUTTER EXTENDED", value = "1"),
                    @EnumConst(name = "SHUTTER BLINDS", value = "2")
            }
    )
    @Description(value = "This value represents the shutter type.")
    String PROPERTY_SHUTTER_TYPE = "shutterType";


    /**
     * This value represents the shutter position.
     */
    @Property
    @Attribute(name="device-domain", value = "true")
    @Description(value = "This value represents the shutter position.")
    @Numeric(min = "0", max = "100")
    String PROPERTY_POSITION = "position";

    /**
     * This value represents the slats angle value.
     */
    @Property
    @Attribute(name="device-domain", value = "true")
    @Description(value = "This value represents the slats angle value.")
    @Numeric(min = "0", max = "100")
    String PROPERTY_SLATS_ANGLE = "slatsAngle";


    /**
     * This value represents the automatism support status.
     */
    @Property(access = "RWE")
    @Attributes(
            {
                    // This configuration flag records whether the shutter supports automatism at
                    // all. It is separate from automatismActivationStatus, a domain value whose
                    // getter may return null when the information is not available.
                    @Attribute(name = "device-config", value = "true"),
                    @Attribute(name = "device-impact-configuration", value = "true"),
                    @Attribute(name = "device-check-read-only", value = "true")
            })
    @Description(value = "This value represents the automatism support status.")
    String PROPERTY_IS_AUTOMATISM_SUPPORTED = "isAutomatismSupported";


    /**
     * This value represents the automatism activation status.
     */
    @Property
    @Attribute(name="device-domain", value = "true")
    @Description(value = "This value represents the automatism activation status.")
    String PROPERTY_AUTOMATISM_ACTIVATION_STATUS = "automatismActivationStatus";


    /**
     * This value represents the shutter open state indication type : NONE, ONE BYTE or TWO TIMES ONE BIT.
     */
    @Property(access = "RWE")
    @Attributes(
            {
                    // Configuration triple as for shutterType. The indication type decides how the
                    // open state is reported; hasOpenCloseStateOnOneByte and
                    // hasOpenCloseStateOnTwoBits correspond to codes 1 and 2 below.
                    @Attribute(name = "device-config", value = "true"),
                    @Attribute(name = "device-impact-configuration", value = "true"),
                    @Attribute(name = "device-check-read-only", value = "true")
            })
    @com.zalnoren.mbs.services.fim.annotations.Enum(
            {
                    // The codes 0, 1 and 2 must match ShutterOpenStateIndicationTypeEnum, which
                    // the getter and setter use. NONE (0) means neither one-byte nor two-bit
                    // reporting is in use.
                    @EnumConst(name = "NONE", value = "0"),
                    @EnumConst(name = "ONE BYTE", value = "1"),
                    @EnumConst(name = "TWO TIMES ONE BIT", value = "2")
            }
    )
    @Description(value = "This value represents the shutter open state indication type : NONE, ONE BYTE or TWO TIMES ONE BIT.")
    String PROPERTY_OPEN_STATE_INDICATION_TYPE = "openStateIndicationType";

    // ********** GETTERS ************ //
    /**
     * Gets shutter state: open, closed or partially opened.
     * @return The open state state (open, closed or partially opened)
     */
    @Getter(PROPERTY_OPEN_STATE)
    ShutterOpenStateEnum getOpenState();

    /**
     * Gets the position of the shutter.
     * @return The position value ranged from 0 to 100 expressed in percentage.
     * Otherwise, when null, the position is not available.
     */
    @Getter(PROPERTY_POSITION)
    Integer getPosition();

    /**
     * Gets the slats angle value.
     * @return The slats angle value ranged from 0 to 100 expressed in percentage.
     * Otherwise, when null, the slats angle is not available.
     */
    @Getter(PROPERTY_SLATS_ANGLE)
    Integer getSlatsAngle();


    /**
     * Gets if the automatism is supported.
     * @return True if automatism is supported, false otherwise.
     */
    @Getter(PROPERTY_IS_AUTOMATISM_SUPPORTED)
    boolean getIsAutomatismSupported();


    // ********** SETTERS ************ //
    /**
     * Sets if the automatism is supported.
     * @param isAutomatismSupported If true, the automatism is supported, otherwise the automatism is not supported.
     */
    @Setter(PROPERTY_IS_AUTOMATISM_SUPPORTED)
    @Description(value = "Sets automatism support status")
    void setIsAutomatismSupported(boolean isAutomatismSupported);

    /**
     * Gets open state indication type for the shutter
     * @return The open state indication type value (none, 1 byte or 2 times one bit).
     */
    @Getter(PROPERTY_OPEN_STATE_INDICATION_TYPE)
    @Description(value = "Gets open state indication type for the shutter")
    ShutterOpenStateIndicationTypeEnum getOpenStateIndicationType();


    /**
     * Sets open state indication type for the shutter
     * @param openStateIndicationType The open state indication type value (none, 1 byte or 2 times one bit).
     */
    @Setter(PROPERTY_OPEN_STATE_INDICATION_TYPE)
    @Description(value = "Sets the open state indication type")
    void setOpenStateIndicationType(ShutterOpenStateIndicationTypeEnum openStateIndicationType);


    /**
     * Gets automatism activation status for the shutter
     * @return True if shutter automatism is activated, false otherwise. When null, the information is not available.
     */
    @Getter(PROPERTY_AUTOMATISM_ACTIVATION_STATUS)
    Boolean getAutomatismActivationStatus();


    // ********** OPERATIONS ************ //
    /**
     * Opens the shutter
     */
    @Operation
    @Attribute(name="device-domain", value = "true")
    @Description(value = "Opens the shutter")
    void open();


    /**
     * Closes the shutter
     */
    @Operation
    @Attribute(name="device-domain", value = "true")
    @Description(value = "Opens the shutter")
    void close();

    /**
     * Stops shutter movement
     */
    @Operation
    @Attribute(name="device-domain", value = "true")
    @Description(value = "Stops shutter movement")
    void stop();


    /**
     * Sets the position for the shutter
     * @param position The new position value.
     */
    @Operation
    @Attribute(name="device-domain", value = "true")
    @Description(value = "Sets the position value")
    void setPosition(@Numeric(min = "0", max = "100")
                     @Description(value = "The new position value.")
                     int position);


    /**
     * Sets the slats angle for the shutter
     * @param slatsAngle The new slats angle value.
     */
    @Operation
    @Attribute(name="device-domain", value = "true")
    @Description(value = "Sets the slats angle value")
    void setSlatsAngle(@Numeric(min = "0", max = "100")
                     @Description(value = "The new slats angle value.")
                     int slatsAngle);


    /**
     * Increase slats angle
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description(value = "Increase slats angle")
    void stepIncreaseSlatsAngle();


    /**
     * Decrease slats angle
     */
    @Operation
    @Attribute(name = "device-domain", value = "true")
    @Description(value = "Decrease slats angle")
    void stepDecreaseSlatsAngle();


    /**
     * Allows to activate shutter automatism
     *
     * @param automatismActivationStatus Activate automatism (true) or not (false)
     */
    @Operation
    @Attribute(name="device-domain", value = "true")
    @Description(value = "Sets automatism activation status")
    void setAutomatismActivationStatus(@Description(value = "The new automatism activation status.")
                                       boolean automatismActivationStatus);

    /**
     * Gets shutter type.
     * @return The shutter type.
     */
    @Getter(PROPERTY_SHUTTER_TYPE)
    ShutterTypeEnum getShutterType();

    /**
     * Sets shutter type.
     * @param shutterType The shutter type.
     */
    @Setter(PROPERTY_SHUTTER_TYPE)
    void setShutterType(ShutterTypeEnum shutterType);


    // ------------------------------------------------------ //
    // ---------------------- HELPERS ----------------------  //
    // ------------------------------------------------------ //

    /**
     * Checks whether the shutter has slats.
     *
     * @return true if the shutter has slats, false otherwise.
     */
    boolean hasSlats();


    /**
     * Checks whether the shutter position can be set.
     *
     * @return true if the position can be set, false otherwise.
     */
    boolean canSetPosition();


    /**
     * Checks whether its open/close state is on one byte
     *
     * @return true if open/close state is on one byte, false otherwise.
     */
    boolean hasOpenCloseStateOnOneByte();

    /**
     * Checks whether its open/close state is on two times one bit
     *
     * @return true if open/close state is on two times one bit, false otherwise.
     */
    boolean hasOpenCloseStateOnTwoBits();
}
