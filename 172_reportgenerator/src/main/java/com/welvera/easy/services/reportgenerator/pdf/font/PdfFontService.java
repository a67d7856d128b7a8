/*
 * Loads the report's TrueType fonts from the OSGi bundle and hands out iText Font objects by style
 * and color. The constructor enables default embedding and then loads two base fonts under fixed
 * aliases. Each font is copied once from the bundle into the bundle's data storage so that iText
 * can open it by file path. getFont builds a Font on the first request for a ReportFont and
 * ReportColor pair and caches it. A load failure is only logged, so the service is still created
 * and getBaseFont then returns null for the missing alias.
 */
package com.welvera.easy.services.reportgenerator.pdf.font;

import com.welvera.easy.services.reportgenerator.pdf.exception.FontServiceException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfFontService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Font cache keyed first by ReportFont, then by ReportColor.
	 */
	private Map<ReportFont, Map<ReportColor, Font>> fontsMap = new HashMap<>();
	/**
	 * Base fonts by alias; the aliases must match the values returned by ReportFont.getFontAlias.
	 */
	private Map<String, BaseFont> baseFonts = new HashMap<>();

	public PdfFontService(BundleContext bc) {
		// This is a static iText flag, so it affects every FontFactory user in the process, not
		// only this service.
		FontFactory.defaultEmbedding = true;
		loadFonts(bc);
	}

	protected void loadFonts(BundleContext bc) {
		// Both loads share one try block, so if the icon font fails, Arial is never attempted.
		try {
			loadBaseFont(bc, "easytool_icons", "com/welvera/easy/services/reportgenerator/pdf/font/easytool_icons.ttf");
			loadBaseFont(bc, "Arial", "com/welvera/easy/services/reportgenerator/pdf/font/arial.ttf");
		} catch (FontServiceException e) {
			logger.error("impossible to load fonts for report generation", e);
		}
	}

	private void loadBaseFont(BundleContext bc, String baseFontAlias, String fontPath) throws FontServiceException {
		try {
			BaseFont baseFont = null;
			// IDENTITY_H encoding with embedding lets any glyph the font contains be written into
			// the PDF.
			baseFont = BaseFont.createFont(getFontStorageFilePath(bc, fontPath), BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
			baseFont.setCompressionLevel(PdfStream.BEST_COMPRESSION);
			baseFonts.put(baseFontAlias, baseFont);
		} catch (DocumentException | IOException e) {
			throw new FontServiceException("No resource found at path ", new String[] { fontPath }, e);
		}
	}

	private String getFontStorageFilePath(BundleContext bc, String fontPath) throws IOException {
		// copy the bundled font to the bundle's data storage unless already there
		File storageFile = bc.getDataFile(getStorageFileName(fontPath));
		// The copy happens only when the file is absent; an existing storage file is reused as it
		// is.
		if (!storageFile.exists()) {
			URL arialResx = bc.getBundle().getResource(fontPath);
			try (InputStream is = arialResx.openConnection().getInputStream()) {
				Files.copy(is, storageFile.toPath());
			}
		}

		return storageFile.getAbsolutePath();
	}

	/**
	 * Only the last path segment is kept, for example arial.ttf for the Arial path, so two fonts
	 * with the same file name would map to one storage file.
	 */
	private String getStorageFileName(String fontPath) {
		return Paths.get(fontPath).getFileName().toString();
	}

	private BaseFont getBaseFont(String fontAlias) {
		return baseFonts.get(fontAlias);
	}

	/**
	 * Fonts are created lazily and the same instance is returned on every later call for that
	 * pair, so changes a caller makes to it are seen by all later callers.
	 */
	public Font getFont(ReportFont reportFont, ReportColor fontColor) {
		Map<ReportColor, Font> fonts = fontsMap.get(reportFont);
		if (fonts == null) {
			fonts = new HashMap<>();
			fontsMap.put(reportFont, fonts);
		}
		Font theFont = fonts.get(fontColor);
		if (theFont == null) {
			theFont = new Font(getBaseFont(reportFont.getFontAlias()), reportFont.getFontSize(), reportFont.getFontStyle());
			theFont.setColor(fontColor.getBaseColor());
			fonts.put(fontColor, theFont);
		}
		return theFont;
	}

}
