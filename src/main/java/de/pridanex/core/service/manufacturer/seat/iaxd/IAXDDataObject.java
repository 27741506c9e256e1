package de.pridanex.core.service.manufacturer.seat.iaxd;

/**
 * Zu übertragender Inhalt einer Datei für den IA-XD-Datenaustausch. Der Übertragungsname folgt
 * dem Schema "DEU.&lt;Dateiname&gt;.&lt;Land&gt;&lt;Marke&gt;&lt;Händler&gt;.&lt;Generation&gt;",
 * z.B. "DEU.PTVERBS.ESS12345.0007".
 */
public class IAXDDataObject {

	private final String countryCode;
	private final String dealerNumber;
	private final char brand;
	private final String filename;
	private final String content;

	public IAXDDataObject(String countryCode, String dealerNumber, char brand, String filename, String content) {
		this.countryCode = countryCode;
		this.dealerNumber = dealerNumber;
		this.brand = brand;
		this.filename = filename;
		this.content = content;
	}

	/**
	 * Adresse des Empfängers ohne Generation, z.B. "DEU.PTVERBS.ESS12345"
	 */
	public String getTransferPrefix() {
		// Country, brand and dealer are joined without separators: "ES", 'S' and "12345" give
		// "ESS12345".
		return "DEU." + filename + "." + countryCode + brand + dealerNumber;
	}

	public String getTransferName(int generation) {
		// The generation is taken modulo 10000 and zero-padded to four digits, so 7 and 10007 both
		// give ".0007".
		return String.format("%s.%04d", getTransferPrefix(), generation % 10000);
	}

	public String getContent() {
		return content;
	}
}
