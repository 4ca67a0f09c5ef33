/*
 * Tests the generator that turns an object's form metadata and setup rows into the files of an
 * Angular component. These are its HTML template, CSS, module, component and service TypeScript,
 * and a date adapter. setUp points APPLICATION_CONTEXT at the web module's war folder, writes two
 * metadata XML files for the object ang_order, and inserts its form titles and transaction setup;
 * restore puts the old context back. Each generator writes into the folder held by
 * BuildAngularLayout.DEFAULT_PATH, which two of the tests set to a temporary folder first.
 */
package ibase.webitm.angular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ibase.TestData;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

public class BuildAngularLayoutTest
{
	private static UserInfoBean userInfo;
	private static String applicationContext;

	@BeforeAll
	public static void setUp() throws Exception
	{
		// The old value is kept so that restore can put it back, because APPLICATION_CONTEXT is
		// static and seen by every test.
		applicationContext = CommonConstants.APPLICATION_CONTEXT;
		CommonConstants.APPLICATION_CONTEXT = new File("../002_webService/ibase.war").getAbsolutePath();
		userInfo = TestData.userInfo("ANGUSER", "ENTANG");
		File metadata = new File(CommonConstants.JBOSSHOME, "metadata");
		metadata.mkdirs();
		// The header form has a key column and a mandatory DATE column, both with labels; the
		// detail form's columns have no labels.
		Files.writeString(new File(metadata, "ang_order21.xml").toPath(), "<DataWindow table=\"ANG_ORDER\"><column name=\"order_no\" type=\"CHAR\" key=\"Y\" label=\"Order No\"/>"
			+ "<column name=\"order_date\" type=\"DATE\" mandatory=\"Y\" label=\"Order Date\"/></DataWindow>");
		Files.writeString(new File(metadata, "ang_order22.xml").toPath(), "<DataWindow table=\"ANG_ORDER_DET\"><column name=\"item_code\" type=\"CHAR\"/><column name=\"quantity\" type=\"NUMBER\"/></DataWindow>");
		// The forms are inserted in reverse order, so the later check that form1 precedes form2
		// shows they are ordered by FORM_NO.
		TestData.execute("INSERT INTO OBJ_FORMS (WIN_NAME, FORM_NO, TITLE) VALUES ('w_ang_order', 2, 'Lines'), ('w_ang_order', 1, 'Sales Order')");
		// TAX_FORMS lists forms 2 and 3, which makes form 2 a tax form both in the generated HTML
		// and in getObjParamMap.
		TestData.execute("INSERT INTO TRANSETUP (TRAN_WINDOW, KEY_FLAG, TAX_FORMS, EDIT_TMPLT) VALUES ('w_ang_order', 'A', '2,3', 4)");
	}

	@AfterAll
	public static void restore()
	{
		CommonConstants.APPLICATION_CONTEXT = applicationContext;
	}

	@Test
	public void buildsTheComponentFilesOfAnObject() throws Exception
	{
		new BuildAngularLayout().buildANGComponent("ang_order", new HashMap<String, String>(), userInfo);
		File folder = new File(BuildAngularLayout.DEFAULT_PATH.get());
		String html = Files.readString(new File(folder, "ang_order.component.html").toPath());
		// The page title is form 1's TITLE.
		assertTrue(html.startsWith("<h2>Sales Order</h2>"), html);
		assertTrue(html.indexOf("id=\"form1\"") < html.indexOf("id=\"form2\""), html);
		// The key column becomes readonly and the mandatory one required, and the DATE type gives
		// an input of type date.
		assertTrue(html.contains("<label for=\"order_no\">Order No</label><input type=\"text\" name=\"header.order_no\" [(ngModel)]=\"header.order_no\" readonly>"), html);
		assertTrue(html.contains("<input type=\"date\" name=\"header.order_date\" [(ngModel)]=\"header.order_date\" required>"), html);
		// Detail columns without labels use their names as headers, and both the row loop and the
		// tax call are keyed by the form number.
		assertTrue(html.contains("<th>item_code</th><th>quantity</th>") && html.contains("let row of details['2']") && html.contains("showTax('2')"), html);
		assertTrue(new File(folder, "ang_order.component.css").exists());
		assertTrue(Files.readString(new File(folder, "ang_order.module.ts").toPath()).contains("export class AngOrderModule {}"));
		assertTrue(Files.readString(new File(folder, "ang_order.component.ts").toPath()).contains("templateUrl: './ang_order.component.html'"));
		assertTrue(Files.readString(new File(folder, "ang_order.service.ts").toPath()).contains("export class AngOrderService {"));
		assertTrue(Files.readString(new File(folder, "date.adapter.ts").toPath()).contains("class AppDateAdapter"));
	}

	@Test
	public void objectParametersFromItsSetup() throws Exception
	{
		// For form 2 the values come from the TRANSETUP row. An object without a row gets KEY_FLAG
		// M, no tax and EDIT_TMPLT 0.
		HashMap<String, Object> params = new BuildAngularLayout().getObjParamMap("ang_order", "2", userInfo);
		assertEquals("A", params.get("KEY_FLAG"));
		assertEquals(Boolean.TRUE, params.get("IS_TAX_APPL"));
		assertEquals(4, params.get("EDIT_TMPLT"));
		params = new BuildAngularLayout().getObjParamMap("no_setup", "3", userInfo);
		assertEquals("M", params.get("KEY_FLAG"));
		assertEquals(Boolean.FALSE, params.get("IS_TAX_APPL"));
		assertEquals(0, params.get("EDIT_TMPLT"));
	}

	@Test
	public void eachGeneratorFillsAndWritesItsTemplate() throws Exception
	{
		// A fresh temporary folder keeps this test's files apart from those the first test wrote.
		BuildAngularLayout.DEFAULT_PATH.set(Files.createTempDirectory("angular").toString());
		String component = new GenerateComponentLayout().buildAngCompTSFile("stock_transfer", userInfo);
		assertTrue(component.contains("export class StockTransferComponent implements OnInit") && component.contains("import { StockTransferService } from './stock_transfer.service';"), component);
		String module = new GenerateModuleLayout().buildAngModuleTSFile("stock_transfer", userInfo);
		assertTrue(module.contains("import { StockTransferComponent } from './stock_transfer.component';"), module);
		String service = new GenerateServiceLayout().buildAngServiceTSFile("stock_transfer", userInfo);
		assertTrue(service.contains("set('OBJ_NAME', 'stock_transfer')") && service.contains("export class StockTransferService {"), service);
		// A name with leading and doubled underscores still yields StockTransferModule, so empty
		// parts between underscores add nothing to the class name.
		assertTrue(new GenerateModuleLayout().buildAngModuleTSFile("_stock__transfer", userInfo).contains("export class StockTransferModule {}"));
		for (String file : new String[] { "component.ts", "module.ts", "service.ts" })
		{
			assertTrue(new File(BuildAngularLayout.DEFAULT_PATH.get(), "stock_transfer." + file).exists(), file);
		}
	}

	@Test
	public void aFileThatCannotBeWrittenFailsTheGenerator() throws Exception
	{
		// The folder named missing is never created, so writing the service file fails and the
		// generator throws ITMException.
		BuildAngularLayout.DEFAULT_PATH.set(new File(Files.createTempDirectory("angular").toFile(), "missing").getPath());
		assertThrows(ITMException.class, () -> new GenerateServiceLayout().buildAngServiceTSFile("stock_transfer", userInfo));
	}
}
