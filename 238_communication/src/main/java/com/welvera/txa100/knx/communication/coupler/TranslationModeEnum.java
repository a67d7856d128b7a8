/*
 * Pairs each translation operation with the byte getValue returns, running from 1 for setting a
 * translation to 4 for deleting all translations.
 */
package com.welvera.txa100.knx.communication.coupler;

public enum TranslationModeEnum {

	SET_RF_TRANSLATION((byte) 1),

	DELETE_RF_TRANSLATION((byte) 2),

	DELETE_RF_TRANSLATION_FOR_SN((byte) 3),

	DELETE_ALL_RF_TRANSLATIONS((byte) 4);


	private byte value;

	TranslationModeEnum(byte value){
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

}
