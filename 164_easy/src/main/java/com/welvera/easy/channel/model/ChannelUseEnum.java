package com.welvera.easy.channel.model;

/** Defines the use of a channel by means of enumeration */
public enum ChannelUseEnum {

	/* Used for all other cases */
	OTHER,

	/* Lights, Dimmers, RGBs */
	LIGHT,

	/* All switched sockets */
	SWITCHED_SOCKET,

	/* Modulation of 2 potential free contacts (on/off) */
	GENERIC_DEVICE_ON_OFF,

	/* Modulation of 2 potential free contacts (pulse) */
	GENERIC_DEVICE_PULSE,

	/* Lock opener */
	STRIKE;

}
