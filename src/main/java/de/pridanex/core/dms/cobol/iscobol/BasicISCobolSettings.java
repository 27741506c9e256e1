/*
 * Resolves which company number holds the data of a given data type for a company by reading that
 * company's PPVE record. getCompanyNumber maps the data type to an index into the record's
 * getPpveGemeinsam array. When the entry there equals "j", ignoring case, it returns
 * getPpveAusFirma instead of the given number. isDataTypeMaster builds on that result.
 */
package de.pridanex.core.dms.cobol.iscobol;

import de.pridanex.core.dms.DataType;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.iscobol.files.SystemFiles;
import de.pridanex.core.dms.cobol.iscobol.io.FileFactory;
import de.pridanex.core.dms.cobol.iscobol.io.FileHandle;
import de.pridanex.core.dms.cobol.iscobol.io.OpenMode;
import de.lanvotix.j2c.io.FileException;
import de.lanvotix.j2c.io.NumberTooLongException;
import de.lanvotix.j2c.io.PpveFile;
import de.lanvotix.j2c.io.PpveRec;

public class BasicISCobolSettings {

	public int getCompanyNumber(int letzerFirmencode, DataType datatype) throws CobolRuntimeException, FileException
	{
		int bcdZeile = 0;
		int ergFirma = letzerFirmencode;
		// Data types not listed keep index 0, the same as ADRE and CUSTOMER. For example, VEHICLE
		// reads entry 1 and RENTAL_CAR reads entry 12.
		switch (datatype) {
		case ADRE:
		case CUSTOMER:
			bcdZeile = 0;
			break;
		case VEHICLE:
			bcdZeile = 1;
			break;
		case PROSPECT:
			bcdZeile = 2;
			break;
		case LABOUR_VALUES:
			bcdZeile = 3;
			break;
		case TEXT:
			bcdZeile = 4;
			break;
		case TABLES:
			bcdZeile = 5;
			break;
		case WHEEL_WAREHOUSE:
			bcdZeile = 9;
			break;
		case MANUFACTURER_CODES:
			bcdZeile = 10;
			break;
		case RENTAL_CAR:
			bcdZeile = 12;
			break;
		}

		try {
			// The handle is closed by try-with-resources before the result is returned. A
			// FileException propagates unchanged, while NumberTooLongException is wrapped below.
			try (FileHandle<PpveFile, PpveRec> file = FileFactory.openFile(SystemFiles.PPVE, OpenMode.INPUT)) {
				PpveFile ppveFile = file.getFile();
				PpveRec ppveRec = file.createRecord();
				ppveRec.setPpveFirma(letzerFirmencode);

				ppveFile.read(ppveRec, "PPVE-KEY");
				if ("j".equalsIgnoreCase(ppveRec.getPpveGemeinsam()[bcdZeile]))
					ergFirma = (int) ppveRec.getPpveAusFirma();
			}
		} catch (NumberTooLongException e) {
			throw new CobolRuntimeException(e);
		}
		return ergFirma;
	}

	public boolean isDataTypeMaster(int letzerFirmencode, DataType datatype) throws CobolRuntimeException, FileException
	{
		// True when the type is not redirected, or when getPpveAusFirma equals the given company.
		return getCompanyNumber(letzerFirmencode, datatype) == letzerFirmencode;
	}
}
