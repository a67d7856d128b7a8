package com.welvera.domovea.localization.services.impl;

import com.welvera.domovea.localization.LocalizedMap;
import com.welvera.domovea.localization.enums.LocalizationExceptionEnum;
import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;
import com.welvera.domovea.localization.exceptions.LocalizationException;
import com.welvera.domovea.localization.services.PoiWriter;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.osgi.service.component.annotations.Component;

/**
 * The POI-based implementation of the writer to generate localized Excel files.
 *
 */

// The immediate=true property force the instantiation of the component
// at the application startup.
@Component(service = PoiWriter.class, immediate = true)
public class PoiWriterImpl extends AbstractExtendedFunctionalItem implements PoiWriter {

    /**
     * The service name.
     */
    private static final String POI_WRITER_LOCALIZATION_SERVICE_NAME = "POI Writer Localization Service";


    /**
     * Constructor.
     */
    public PoiWriterImpl() {

        // Only the name property is given; the third base argument is null, as in PoiReaderImpl.
        super(
    		"fim:localization:service:poi:writer",
			Collections.singletonMap("name", POI_WRITER_LOCALIZATION_SERVICE_NAME),
			null
        );
    }


	// ---------- Interface implementation

    @Override
    public void writeExcelFileFromLocalizedMap(String pFilename, Collection<LocalizedMap> pLocalizedMaps) {

    	// If the parameter is not null
    	if(pLocalizedMaps != null) {

    		// We create a map of the localized keys by language
    		Map<LocalizedLanguagesEnum, Map<String, String>> convertedMaps = new HashMap<>();

        	// We loop on each localized map
        	for(Iterator<LocalizedMap> iterator = pLocalizedMaps.iterator(); iterator.hasNext();){

        		// We get the current map
        		LocalizedMap currentMap = iterator.next();

        		// We put in the converted maps its entries
        		convertedMaps.put(currentMap.getLanguage(), currentMap.getMap());
        	}

        	// We call the reference map method
        	this.writeExcelFileFromMap(pFilename, convertedMaps);
    	}
    }


    /**
     * Each map key produces one sheet named by its locale. Sheet order follows map iteration,
     * which is unordered for the HashMap built in this class. Creating two sheets with the same
     * name is not possible here because map keys are distinct.
     */
    @Override
    public void writeExcelFileFromMap(String pFilename, Map<LocalizedLanguagesEnum, Map<String, String>> pReferenceMaps) {

    	// If both the filename and the reference maps are not null
    	if((pFilename != null) && (!"".equals(pFilename)) && (pReferenceMaps != null)) {

        	// We create the workbook and catch an eventual FileNotFoundException
        	try (HSSFWorkbook workbook = new HSSFWorkbook()) {

        		// We create each language sheet
        		for(Map.Entry<LocalizedLanguagesEnum, Map<String, String>> entry : pReferenceMaps.entrySet()) {

        			// We create the sheet
        			this.createLocalizedSheet(workbook, entry.getKey(), entry.getValue());
        		}

        		// We initialize the file stream for writing
                FileOutputStream fileOut = new FileOutputStream(pFilename);

                // We write the workbook content in this file
                workbook.write(fileOut);

                // Finally we close the file stream
                fileOut.close();

        	}

        	// If a file not found exception occurs
			catch (FileNotFoundException fileNotFoundException) {

				// We set the message
				String msg = String.format("File can't be written for requested [%s] filename.", pFilename);

				// We throw the exception
				throw new LocalizationException(LocalizationExceptionEnum.WRITER_FILE_NOT_FOUND_EXCEPTION, this.getClass().getSimpleName(), "createExcelFile", msg, fileNotFoundException);
			}
        	// If an IO Exception occurs
        	catch (IOException ioException) {

				// We set the message
				String msg = String.format("File has an I/O problem for requested [%s] filename.", pFilename);

				// We throw the exception
				throw new LocalizationException(LocalizationExceptionEnum.WRITER_FILE_IO_EXCEPTION, this.getClass().getSimpleName(), "createExcelFile", msg, ioException);
			}
    	}
    }


    // ---------- Private methods

    /**
     * Creates the Excel sheet for the given language and fills it with the localized keys.
     * <p>
     *  The sheet is created with a styled header row and two columns.
     * </p>
     * <p>
     *  The method does nothing if one of the parameter is <code>null</code>.
     * </p>
     *
     * @param workbook			The {@link HSSFWorkbook} reference of the Excel book file to fill.
     * @param pLanguage			The language to the worksheet that will be created.
     * @param pLocalizedKeys	The map that contains the localized keys to write inside the created sheet.
     */
    void createLocalizedSheet(HSSFWorkbook workbook, LocalizedLanguagesEnum pLanguage, Map<String, String> pLocalizedKeys) {

    	// If all parameters are not null
    	if((workbook != null) && (pLanguage != null) && (pLocalizedKeys != null)) {

    		// We create the sheet
        	HSSFSheet sheet = workbook.createSheet(pLanguage.getLocale());

        	// We create the array
        	PoiWriterImpl.createLocalizationArray(workbook, sheet, pLocalizedKeys);
    	}
    }

    /**
     * Creates the array of the Excel sheet in the given workbook and with the given Excel sheet for the given localized keys.
     * <p>
     *  If one of the parameter is <code>null</code>, the methods does nothing.
     * </p>
     *
     * @param workbook			The {@link HSSFWorkbook} which contains the Excel Work Sheet object where keys values will be put.
     * @param sheet				The {@link HSSFSheet} reference of Excel Work Sheet object where keys values will be put.
     * @param localizedKeys		The localized Keys list that contains key/value tuples.
     */
    private static void createLocalizationArray(HSSFWorkbook workbook, HSSFSheet sheet, Map<String, String> localizedKeys) {

    	// If all parameters are not null
    	if((workbook != null) && (sheet != null) && (localizedKeys != null)) {

    		// We add the column header row at first
    		PoiWriterImpl.createColumnHeaderRow(workbook, sheet);

        	// We start the row ID at 1
        	int counter = 1;

        	// We loop for each tuple in the localized map
        	for(Map.Entry<String, String> entry : localizedKeys.entrySet()) {

        		// We create a row
            	HSSFRow row = sheet.createRow(counter);

            	// We create the key cell
            	HSSFCell cellKey = row.createCell(0);

            	// We write the key value
            	cellKey.setCellValue(entry.getKey());

            	// We create the value cell
            	HSSFCell cellValue = row.createCell(1);

            	// We write the value
            	cellValue.setCellValue(entry.getValue());

            	// We increase the counter
            	++counter;
        	}

        	// We finalize the sheet
        	PoiWriterImpl.finalizeSheet(sheet);

    	}
    }

    

    /**
     * Creates the header row for the given language.
     * <p>
     *  The method does nothing when one of the parameter is <code>null</code>.
     * </p>
     *
     * @param workbook			The {@link HSSFWorkbook} reference of the Excel book file to fill.
     * @param sheet				The created {@link HSSFSheet} object in which keys and values will be put.
     */
    private static void createColumnHeaderRow(HSSFWorkbook workbook, HSSFSheet sheet) {

    	// If both parameters are not null
    	if((workbook != null) && (sheet != null)) {

    		// We create the cell style
        	HSSFCellStyle headerStyle = PoiWriterImpl.createColumnHeaderStyle(workbook);

        	// We create the header row
        	HSSFRow headerRow = sheet.createRow(0);

        	// We create the key cell
        	HSSFCell headerCellKey = headerRow.createCell(0);

        	// We write the key value
        	headerCellKey.setCellValue("KEY");

        	// We style the cell
        	headerCellKey.setCellStyle(headerStyle);

        	// We create the value cell
        	HSSFCell headerCellValue = headerRow.createCell(1);

        	// We write the value
        	headerCellValue.setCellValue("VALUE");

        	// We style the cell
        	headerCellValue.setCellStyle(headerStyle);

    	}
    }


    /**
     * Creates the HSSFCellStyle for the Column Header Row (including Font and Foreground color).
     *
     * @param workbook			The {@link HSSFWorkbook} reference of the Excel book file to fill.
     *
     * @return The HSSFCellStyle for the Column Header Row.
     */
    private static HSSFCellStyle createColumnHeaderStyle(HSSFWorkbook workbook) {

    	// We create the result cell style
    	HSSFCellStyle result = workbook.createCellStyle();

    	// We create the font
	    HSSFFont font = workbook.createFont();

	    // We configure the height of the font
	    font.setFontHeightInPoints((short) 10);

	    // We configure the font name
	    font.setFontName("Arial");

	    // We set the color to color constant
	    font.setColor(IndexedColors.BLACK.getIndex());

	    // We configure the style of the font
	    font.setBold(true);

	    // We set the background fill
	    result.setFillForegroundColor(IndexedColors.BRIGHT_GREEN.getIndex());

	    // We configure the cell pattern to opaque
	    result.setFillPattern(FillPatternType.SOLID_FOREGROUND);

	    // We center the cell content
	    result.setAlignment(HorizontalAlignment.CENTER);

	    // And we assign the font to the style
	    result.setFont(font);

	    // A new style and font are created per sheet. The style is shared by both header cells of
	    // that sheet.
	    return result;
    }

    /**
     * Finalizes the sheet as created.
     * <p>
     *  Mainly sets the columns sizes.
     * </p>
     *
     * @param sheet				The created {@link HSSFSheet} object in which keys and values will be put.
     */
    private static void finalizeSheet(HSSFSheet sheet) {

    	// If the parameter is not null
    	if(sheet != null) {

    		// We configure the size of the first column
            sheet.setColumnWidth(0, 14000);

            // We configure the size of the second column
            sheet.setColumnWidth(1, 50000);

    	}
    }

}
