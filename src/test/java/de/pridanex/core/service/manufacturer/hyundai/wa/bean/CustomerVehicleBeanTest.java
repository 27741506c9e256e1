package de.pridanex.core.service.manufacturer.hyundai.wa.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanvotix.cobol.CobolUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomerVehicleBeanTest {

	private static String line(String kdnr, String vin) {
		String[] f = new String[55];
		Arrays.fill(f, " ");
		f[0] = kdnr;
		f[5] = "M\\puller  ";
		f[17] = "19700131";
		f[22] = "J";
		f[28] = "00000000";
		f[38] = "N";
		f[39] = "17";
		f[40] = vin;
		f[49] = "54321";
		f[54] = "x";
		return String.join("|", f);
	}

	@Test
	void parsesCustomerAndVehicleFromOneLine(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("wa.txt");
		Files.writeString(file, line("4711", "KMHXX00XXXX000001") + "\n\n" + line("4712", "KMHXX00XXXX000002") + "\n");

		List<CustomerVehicleBean> list = CustomerVehicleBean.parse(file.toFile());

		assertEquals(2, list.size());
		CustomerBean customer = list.get(0).getCustomer();
		assertEquals(4711, customer.getKdnr());
		assertEquals("M|uller", customer.getName1());
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("19700131"), customer.getGeburtsdatum());
		assertTrue(customer.isDatenschutz());
		assertNull(customer.getKundeSeit());
		assertNull(customer.getVorname());
		VehicleBean vehicle = list.get(1).getVehicle();
		assertEquals(17, vehicle.getFahrzeugNr());
		assertEquals("KMHXX00XXXX000002", vehicle.getVin());
		assertEquals(54321, vehicle.getKilometerstand());
	}

	@Test
	void rejectsVehicleWithoutVin() {
		assertThrows(CobolUtils.TransformationException.class, () -> CustomerVehicleBean.parse(line("4711", "   ")));
	}
}
