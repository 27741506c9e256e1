/*
 * Stand-in der ACU-Laufzeit wrun32.exe (nicht das Produkt des Herstellers). Aufruf wie von
 * LocalACUCobolRuntime: "wrun32.exe -c <konfiguration> -l <übergabedatei> <programm>" im
 * DMS-Verzeichnis. Die Übergabedatei enthält je Parameter eine Zeile "X<Länge>:Wert" oder
 * "9:Wert"; das Stand-in-Programm läuft über den Datendateien in <DMS-Verzeichnis>/daten, seine
 * Werte werden zurückgeschrieben, der Exit-Code ist sein Rückgabewert.
 */
package standin.dms;

import com.iscobol.java.StopRunAsException;
import com.iscobol.types.CobolVar;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class AcuRun {

	private AcuRun() {
	}

	public static void main(String[] args) throws Exception {
		String program = null;
		Path link = null;
		for (int i = 0; i < args.length; i++) {
			if ("-l".equals(args[i])) {
				link = Paths.get(args[++i]);
			} else if ("-c".equals(args[i])) {
				i++;
			} else {
				program = args[i];
			}
		}
		if (program == null || link == null) {
			System.out.println("Aufruf: wrun32.exe -c <konfiguration> -l <uebergabedatei> <programm>");
			System.exit(255);
		}
		System.setProperty("iscobol.root", Paths.get("").toAbsolutePath().toString());
		Charset cs = Charset.forName("cp1252");
		List<String> lines = Files.readAllLines(link, cs);
		CobolVar[] vars = new CobolVar[lines.size()];
		for (int i = 0; i < vars.length; i++) {
			String line = lines.get(i);
			int colon = line.indexOf(':');
			boolean numeric = line.startsWith("9");
			vars[i] = new CobolVar(numeric ? 18 : Integer.parseInt(line.substring(1, colon)), numeric);
			vars[i].set(unescape(line.substring(colon + 1)));
		}
		Programs.Program p = Programs.get(program);
		if (p == null) {
			System.out.println("Programm nicht gefunden: " + program);
			System.exit(255);
		}
		int result;
		try {
			result = p.run(vars);
		} catch (StopRunAsException e) {
			result = e.getReturnCode();
		}
		List<String> out = new ArrayList<>();
		for (CobolVar v : vars) {
			out.add((v.isNumeric() ? "9:" : "X:") + v.toString().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
		}
		Files.write(link, out, cs);
		System.exit(result);
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
