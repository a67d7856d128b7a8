/*
 * Names each report view, from the cover through output channel details.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

public enum ViewWriterOrder {
	COVER,
	NOTES,
	PRODUCTS,
	INPUT_CHANNELS,
	OUTPUTCHANNELS,
	INPUT_CHANNELS_DETAILS,
	OUTPUT_CHANNELS_DETAILS;
}
