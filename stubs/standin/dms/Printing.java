/*
 * Stand-in des Druckprogramms 001DRUCK des DMS und der Drucker, auf die es druckt (nicht die
 * Produkte der Hersteller). Das Dokument rechnet es aus den Parametern und den Stand-in-Datendateien:
 * nennt der erste Parameter eine Rechnung der Datei "rech-<firma>" (RECH-NR, RECH-DATUM ddMMyyyy,
 * RECH-KUNDE, RECH-TEXT, RECH-NETTO, RECH-MWST in Prozent), ist es diese Rechnung an den Kunden aus
 * "adre-<firma>", sonst ein Dokument mit Programm und Parametern; der Absender ist die VERW der Firma.
 * PDF, Vorschau und Mail gehen an den PDF-Drucker: er schreibt <zweiter Parameter>.pdf in sein
 * Ausgabeverzeichnis CPS_EDOC_OUTPUT_PATH (Umgebungsvariable, wie sie die Installation des Druckers
 * bekommt, oder System-Property gleichen Namens); ist für die Firma die E-Rechnung eingestellt
 * (PPMO-ERECHNUNG = Format, z.B. ZUGFERD), legt es zu einer Rechnung <zweiter Parameter>.xml
 * (CII, EN 16931) daneben. Ein Papierdruck geht an einen in der Datei "druk" (DRUK-NAME)
 * eingerichteten Drucker, dessen Stand-in den Text nach <DMS>/tmp/drucker/<Name>/ schreibt.
 */
package standin.dms;

import com.iscobol.types.CobolVar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Printing {

	private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private Printing() {
	}

	/** Format der E-Rechnung der Firma, leer = keine E-Rechnung */
	static String eRechnung(int firma) {
		return Data.get(Programs.ppmo(firma), "PPMO-ERECHNUNG");
	}

	/** 001DRUCK (Firma, Programm, Ausgabeart, Drucker, Parameter 1, Parameter 2 = Auftrag, Meldung) */
	static int print(CobolVar[] p) {
		int firma = p[0].toInt();
		String programm = p[1].toString().strip();
		String art = p[2].toString().strip();
		String drucker = p[3].toString().strip();
		String parameter = p[4].toString().strip();
		String auftrag = p[5].toString().strip();
		Map<String, String> rechnung = parameter.isEmpty() ? null : Data.find(Data.all("rech-" + firma), "RECH-NR", parameter);
		List<String> text = text(firma, programm, parameter, rechnung);
		try {
			if ("DRUCKER".equals(art)) {
				if (drucker.isEmpty() || Data.find(Data.all("druk"), "DRUK-NAME", drucker) == null) {
					p[6].set("Drucker '" + drucker + "' ist nicht eingerichtet");
					return 35;
				}
				Path dir = Files.createDirectories(Data.root().resolve("tmp").resolve("drucker").resolve(drucker.replaceAll("[^\\w.-]", "_")));
				int n = 1;
				while (Files.exists(dir.resolve(auftrag + "-" + n + ".txt"))) {
					n++;
				}
				Files.write(dir.resolve(auftrag + "-" + n + ".txt"), text, Programs.CHARSET);
				return 0;
			}
			String output = System.getProperty("CPS_EDOC_OUTPUT_PATH", System.getenv("CPS_EDOC_OUTPUT_PATH"));
			if (output == null || output.isBlank()) {
				p[6].set("PDF-Drucker '" + drucker + "' hat kein Ausgabeverzeichnis (CPS_EDOC_OUTPUT_PATH)");
				return 35;
			}
			Path dir = Files.createDirectories(Paths.get(output));
			if (rechnung != null && !eRechnung(firma).isEmpty()) {
				publish(dir, auftrag + ".xml", cii(firma, rechnung).getBytes(StandardCharsets.UTF_8));
			}
			publish(dir, auftrag + ".pdf", pdf(text));
			return 0;
		} catch (IOException e) {
			p[6].set(e.toString());
			return 30;
		}
	}

	/** Schreibt die Datei unter einem anderen Namen und benennt sie dann um, wie ein Druckertreiber */
	private static void publish(Path dir, String name, byte[] content) throws IOException {
		Path tmp = dir.resolve(name + ".part");
		Files.write(tmp, content);
		Files.move(tmp, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static Map<String, String> kunde(int firma, Map<String, String> rechnung) {
		return Data.find(Data.all("adre-" + firma), "ADRE-NR", Data.get(rechnung, "RECH-KUNDE"));
	}

	private static BigDecimal amount(String value) {
		return new BigDecimal(value.isEmpty() ? "0" : value.replace(',', '.')).setScale(2, RoundingMode.HALF_UP);
	}

	private static BigDecimal steuer(Map<String, String> rechnung) {
		return amount(Data.get(rechnung, "RECH-NETTO")).multiply(amount(Data.get(rechnung, "RECH-MWST"))).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
	}

	private static List<String> text(int firma, String programm, String parameter, Map<String, String> rechnung) {
		Map<String, String> verw = Data.find(Data.all("verw-" + firma), "VERW-NR", 1);
		List<String> lines = new ArrayList<>();
		lines.add(Data.get(verw, "VERW-FNAME1A"));
		lines.add(Data.get(verw, "VERW-STRASSE") + ", " + Data.get(verw, "VERW-PLZ") + " " + Data.get(verw, "VERW-ORT"));
		lines.add("");
		if (rechnung == null) {
			lines.add("Dokument " + programm + ", Parameter " + parameter);
			lines.add("Gedruckt am " + LocalDate.now().format(DATUM));
			return lines;
		}
		Map<String, String> kunde = kunde(firma, rechnung);
		BigDecimal netto = amount(Data.get(rechnung, "RECH-NETTO"));
		lines.add("Rechnung " + Data.get(rechnung, "RECH-NR") + " vom " + Programs.date(Data.get(rechnung, "RECH-DATUM")).format(DATUM));
		lines.add("Kunde " + Data.get(kunde, "ADRE-NR") + ": " + (Data.get(kunde, "ADRE-VORNAME") + " " + Data.get(kunde, "ADRE-NAME")).strip());
		lines.add(Data.get(kunde, "ADRE-STRASSE") + ", " + Data.get(kunde, "ADRE-PLZ") + " " + Data.get(kunde, "ADRE-ORT"));
		lines.add(Data.get(rechnung, "RECH-TEXT"));
		lines.add("Netto " + netto + " EUR, MwSt " + Data.get(rechnung, "RECH-MWST") + " % " + steuer(rechnung) + " EUR, Brutto "
				+ netto.add(steuer(rechnung)) + " EUR");
		return lines;
	}

	/** Eine Seite A4 mit den Zeilen in Helvetica (WinAnsi) */
	static byte[] pdf(List<String> lines) {
		StringBuilder content = new StringBuilder("BT /F1 11 Tf 56 780 Td 15 TL\n");
		for (String line : lines) {
			content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
		}
		byte[] stream = content.append("ET").toString().getBytes(Programs.CHARSET);
		List<byte[]> objects = List.of("<< /Type /Catalog /Pages 2 0 R >>".getBytes(Programs.CHARSET),
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>".getBytes(Programs.CHARSET),
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>".getBytes(Programs.CHARSET),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".getBytes(Programs.CHARSET),
				concat(("<< /Length " + stream.length + " >>\nstream\n").getBytes(Programs.CHARSET), stream, "\nendstream".getBytes(Programs.CHARSET)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("%PDF-1.4\n".getBytes(Programs.CHARSET));
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(out.size());
			out.writeBytes(((i + 1) + " 0 obj\n").getBytes(Programs.CHARSET));
			out.writeBytes(objects.get(i));
			out.writeBytes("\nendobj\n".getBytes(Programs.CHARSET));
		}
		int xref = out.size();
		StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		offsets.forEach(o -> tail.append(String.format("%010d 00000 n \n", o)));
		tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		out.writeBytes(tail.toString().getBytes(Programs.CHARSET));
		return out.toByteArray();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	private static String xml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String partei(String rolle, String name, String strasse, String plz, String ort, String ustid) {
		return "<ram:" + rolle + "><ram:Name>" + xml(name) + "</ram:Name><ram:PostalTradeAddress><ram:PostcodeCode>" + xml(plz)
				+ "</ram:PostcodeCode><ram:LineOne>" + xml(strasse) + "</ram:LineOne><ram:CityName>" + xml(ort)
				+ "</ram:CityName><ram:CountryID>DE</ram:CountryID></ram:PostalTradeAddress>"
				+ (ustid.isEmpty() ? "" : "<ram:SpecifiedTaxRegistration><ram:ID schemeID=\"VA\">" + xml(ustid) + "</ram:ID></ram:SpecifiedTaxRegistration>")
				+ "</ram:" + rolle + ">";
	}

	/** Die Rechnung als Cross Industry Invoice (Profil EN 16931) mit einer Position */
	static String cii(int firma, Map<String, String> rechnung) {
		Map<String, String> verw = Data.find(Data.all("verw-" + firma), "VERW-NR", 1);
		Map<String, String> kunde = kunde(firma, rechnung);
		BigDecimal netto = amount(Data.get(rechnung, "RECH-NETTO"));
		BigDecimal steuer = steuer(rechnung);
		String satz = amount(Data.get(rechnung, "RECH-MWST")).toPlainString();
		String datum = Programs.date(Data.get(rechnung, "RECH-DATUM")).format(Programs.YYYYMMDD);
		String tax = "<ram:TypeCode>VAT</ram:TypeCode><ram:CategoryCode>S</ram:CategoryCode><ram:RateApplicablePercent>" + satz + "</ram:RateApplicablePercent>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rsm:CrossIndustryInvoice xmlns:rsm=\"urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100\""
				+ " xmlns:ram=\"urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100\""
				+ " xmlns:udt=\"urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100\">"
				+ "<rsm:ExchangedDocumentContext><ram:GuidelineSpecifiedDocumentContextParameter><ram:ID>urn:cen.eu:en16931:2017</ram:ID>"
				+ "</ram:GuidelineSpecifiedDocumentContextParameter></rsm:ExchangedDocumentContext>"
				+ "<rsm:ExchangedDocument><ram:ID>" + xml(Data.get(rechnung, "RECH-NR")) + "</ram:ID><ram:TypeCode>380</ram:TypeCode>"
				+ "<ram:IssueDateTime><udt:DateTimeString format=\"102\">" + datum + "</udt:DateTimeString></ram:IssueDateTime></rsm:ExchangedDocument>"
				+ "<rsm:SupplyChainTradeTransaction><ram:IncludedSupplyChainTradeLineItem>"
				+ "<ram:AssociatedDocumentLineDocument><ram:LineID>1</ram:LineID></ram:AssociatedDocumentLineDocument>"
				+ "<ram:SpecifiedTradeProduct><ram:Name>" + xml(Data.get(rechnung, "RECH-TEXT")) + "</ram:Name></ram:SpecifiedTradeProduct>"
				+ "<ram:SpecifiedLineTradeAgreement><ram:NetPriceProductTradePrice><ram:ChargeAmount>" + netto
				+ "</ram:ChargeAmount></ram:NetPriceProductTradePrice></ram:SpecifiedLineTradeAgreement>"
				+ "<ram:SpecifiedLineTradeDelivery><ram:BilledQuantity unitCode=\"C62\">1</ram:BilledQuantity></ram:SpecifiedLineTradeDelivery>"
				+ "<ram:SpecifiedLineTradeSettlement><ram:ApplicableTradeTax>" + tax + "</ram:ApplicableTradeTax>"
				+ "<ram:SpecifiedTradeSettlementLineMonetarySummation><ram:LineTotalAmount>" + netto
				+ "</ram:LineTotalAmount></ram:SpecifiedTradeSettlementLineMonetarySummation></ram:SpecifiedLineTradeSettlement>"
				+ "</ram:IncludedSupplyChainTradeLineItem><ram:ApplicableHeaderTradeAgreement>"
				+ partei("SellerTradeParty", Data.get(verw, "VERW-FNAME1A"), Data.get(verw, "VERW-STRASSE"), Data.get(verw, "VERW-PLZ"),
						Data.get(verw, "VERW-ORT"), Data.get(verw, "VERW-USTID"))
				+ partei("BuyerTradeParty", (Data.get(kunde, "ADRE-VORNAME") + " " + Data.get(kunde, "ADRE-NAME")).strip(), Data.get(kunde, "ADRE-STRASSE"),
						Data.get(kunde, "ADRE-PLZ"), Data.get(kunde, "ADRE-ORT"), "")
				+ "</ram:ApplicableHeaderTradeAgreement><ram:ApplicableHeaderTradeDelivery/><ram:ApplicableHeaderTradeSettlement>"
				+ "<ram:InvoiceCurrencyCode>EUR</ram:InvoiceCurrencyCode><ram:ApplicableTradeTax><ram:CalculatedAmount>" + steuer
				+ "</ram:CalculatedAmount><ram:TypeCode>VAT</ram:TypeCode><ram:BasisAmount>" + netto + "</ram:BasisAmount><ram:CategoryCode>S</ram:CategoryCode>"
				+ "<ram:RateApplicablePercent>" + satz + "</ram:RateApplicablePercent></ram:ApplicableTradeTax>"
				+ "<ram:SpecifiedTradeSettlementHeaderMonetarySummation><ram:LineTotalAmount>" + netto + "</ram:LineTotalAmount>"
				+ "<ram:TaxBasisTotalAmount>" + netto + "</ram:TaxBasisTotalAmount><ram:TaxTotalAmount currencyID=\"EUR\">" + steuer
				+ "</ram:TaxTotalAmount><ram:GrandTotalAmount>" + netto.add(steuer) + "</ram:GrandTotalAmount><ram:DuePayableAmount>" + netto.add(steuer)
				+ "</ram:DuePayableAmount></ram:SpecifiedTradeSettlementHeaderMonetarySummation></ram:ApplicableHeaderTradeSettlement>"
				+ "</rsm:SupplyChainTradeTransaction></rsm:CrossIndustryInvoice>\n";
	}
}
