package com.welvera.domovea.localization.services.impl;

import com.welvera.domovea.localization.enums.LocalizationExceptionEnum;
import com.welvera.domovea.localization.enums.LocalizedLanguagesEnum;
import com.welvera.domovea.localization.exceptions.LocalizationException;
import com.welvera.domovea.localization.services.PoiReader;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.osgi.service.component.annotations.Component;

/**
 * The POI-based implementation of the reader to parse localized Excel files.
 *
 */

// The immediate=true property force the instantiation of the component
// at the application startup.
@Component(service = PoiReader.class, immediate = true)
public class PoiReaderImpl extends AbstractExtendedFunctionalItem implements PoiReader {

	/**
	 * The service name.
	 */
	private static final String POI_READER_LOCALIZATION_SERVICE_NAME = "POI Reader Localization Service";

    /**
     * Flag for no index sheet found with the provided name.
     */
    private static final int NO_INDEX_FOUND = -1;


	/**
     * Constructor.
     */
    public PoiReaderImpl() {

        // The trailing null fills the third base constructor argument; only the name property is
        // supplied.
        super(
    		"fim:localization:service:poi:reader",
			Collections.singletonMap("name", POI_READER_LOCALIZATION_SERVICE_NAME),
			null
        );
    }


	// ---------- Interface implementation

	@Override
	public Map<LocalizedLanguagesEnum, Map<String, String>> readExcelFile(String pFilename) {

		// We initialize the final result
		EnumMap<LocalizedLanguagesEnum, Map<String, String>> result = new EnumMap<>(LocalizedLanguagesEnum.class);

		// If the filename is not null
		if((pFilename != null) && (!"".equals(pFilename))) {

			// We initialize a new file with the given filename and catch an eventual FileNotFoundException
			try(FileInputStream excelFile = new FileInputStream(new File(pFilename))) {

				// We create the book
				HSSFWorkbook workbook = new HSSFWorkbook(excelFile);

				// We loop for each language
				for(LocalizedLanguagesEnum language : LocalizedLanguagesEnum.values()) {

					// We get the index for language sheet
					int index = workbook.getSheetIndex(language.getLocale());

					// We read the sheet
					Map<String, String> sheetContent = this.readSheet(workbook, index);

					// And we put the content in the global maps
					result.put(language, sheetContent);
				}
			}

			// If a file not found exception occurs
			catch (FileNotFoundException fileNotFoundException) {

				// We set the message
				String msg = String.format("File can't be found for requested [%s] filename.", pFilename);

				// We throw the exception
				throw new LocalizationException(LocalizationExceptionEnum.READER_FILE_NOT_FOUND_EXCEPTION, this.getClass().getSimpleName(), "readExcelFile", msg, fileNotFoundException);
			}
			// If an IO Exception occurs
			catch(IOException ioException) {

				// We set the message
				String msg = String.format("File has an I/O problem for requested [%s] filename.", pFilename);

				// We throw the exception
				throw new LocalizationException(LocalizationExceptionEnum.READER_FILE_IO_EXCEPTION, this.getClass().getSimpleName(), "readExcelFile", msg, ioException);
			}

		}

		// For a null or empty filename the result is an empty EnumMap. Otherwise every language is
		// present, mapped to null when the workbook has no sheet named by its locale, because
		// getSheetIndex returns -1 in that case.
		return result;
	}


	// ---------- Private methods

    /**
     * Reads the content of the given sheet with the workbook.
     * <p>
     *  If one of the parameter is <code>null</code>, the method returns a <code>null</code>
     *  object. Same when the sheet index is lower than 0. Sheet index is 0-basically.
     * </p>
     *
     * @param workbook 		The {@link HSSFWorkbook} of the Excel file to read.
     * @param sheetIndex 	The index of the sheet that contains the content to read.
     * @return The map that contains sheet content; <code>null</code> if
     * 		one of the parameters is illogical.
     */
    private Map<String, String> readSheet (HSSFWorkbook workbook, int sheetIndex) {

    	// Null for a missing workbook or a -1 index. The caller stores this null, and the merge
    	// step then leaves that language unchanged.
    	Map<String, String> result = null;

    	// If parameters provide valuables objects
    	if(workbook != null && sheetIndex > NO_INDEX_FOUND)
    	{
    		// We initialize the result
    		result = new HashMap<>();

        	// We get the language sheet
        	HSSFSheet sheet = workbook.getSheetAt(sheetIndex);

        	// We create an iterator that loops on rows (lines)
        	Iterator<Row> iterator = sheet.iterator();

        	// We skip the first row (column header)
        	iterator.next();

        	// We create a data formatter
        	DataFormatter dataFormatter = new DataFormatter();

            // While we don't reach the end of the document
            while (iterator.hasNext()) {

                // Then we get next row
                Row currentRow = iterator.next();

                // We get the key cell
                String key = dataFormatter.formatCellValue(currentRow.getCell(0));

                // We get the value cell
                String value = dataFormatter.formatCellValue(currentRow.getCell(1));

                // We put the key/value tuple in the current map
                result.put(key, value);
            }
    	}

    	// Row 0 is assumed to be the header written by PoiWriterImpl and is always skipped; a
    	// sheet with no rows at all would make that first next() throw. Cells are read as
    	// displayed text, so numbers come back formatted, and a missing cell reads as "". A
    	// repeated key keeps the value from its last row.
    	return result;
    }

}
