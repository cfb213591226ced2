/*
 * Tests LMRRead by writing one fixed service image into a temporary folder at a date/backend path
 * and running the extraction, either directly with an image-to-ids map or through main with a list
 * file. It then reads the output back from Extracted/0101/user with the stub reader and checks
 * which nodes and specifics were kept and how they were merged. Running main means temporarily
 * replacing a properties file under java.home and restoring it afterwards. LMRRead keeps a static
 * imageWritten flag between calls, so one test resets it by reflection.
 */
package com.att.readlmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.itko.lisa.vse.stateful.model.MatchTolerance;
import com.itko.lisa.vse.stateful.model.ServiceImage;
import com.itko.lisa.vse.stateful.model.Transaction;
import com.itko.lisa.vse.stateful.model.TransactionNode;
import com.itko.lisa.vse.stateful.model.xml.ServiceImageContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LMRReadTest {
	/**
	 * Five nodes: getBill nodes 10, 30 and 50 differ only in their arguments (acct String; account
	 * and acct String; account String and acct Integer), and getUsage nodes 20 and 40 have no
	 * arguments; each has the specifics the tests pick by id.
	 */
	private static final String IMAGE = "<serviceImage name='SVC_0101_A'>"
			+ "<node id='10' operation='getBill' tolerance='SIGNATURE'><argument name='acct' type='String'>0</argument>"
			+ "<response>default</response>"
			+ "<specific id='11' operation='getBill' tolerance='EXACT'><argument name='acct' type='String'>1</argument>"
			+ "<body>b1</body><response>bill 1</response></specific>"
			+ "<specific id='12' operation='getBill' tolerance='EXACT'><response>bill 2</response></specific></node>"
			+ "<node id='20' operation='getUsage' tolerance='SIGNATURE'><response>usage</response>"
			+ "<specific id='21' operation='getUsage' tolerance='OPERATION'><response>usage 21</response></specific></node>"
			+ "<node id='30' operation='getBill' tolerance='SIGNATURE'><argument name='account' type='String'>0</argument>"
			+ "<argument name='acct' type='String'>0</argument>"
			+ "<response>other</response>"
			+ "<specific id='31' operation='getBill' tolerance='EXACT'><response>bill 31</response></specific></node>"
			+ "<node id='40' operation='getUsage' tolerance='SIGNATURE'><response>usage 40</response>"
			+ "<specific id='41' operation='getUsage' tolerance='EXACT'><response>usage 41</response></specific></node>"
			+ "<node id='50' operation='getBill' tolerance='SIGNATURE'><argument name='account' type='String'>0</argument>"
			+ "<argument name='acct' type='Integer'>0</argument>"
			+ "<response>int</response>"
			+ "<specific id='51' operation='getBill' tolerance='EXACT'><response>bill 51</response></specific></node>"
			+ "</serviceImage>";

	/**
	 * Each test gets a fresh root, so images and Extracted output never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void image(String path) throws Exception {
		Path file = tmp.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, IMAGE.getBytes());
	}

	/**
	 * Arguments come in pairs of image name and comma-separated ids, so ("SVC_0101_A", "11,12")
	 * gives {SVC_0101_A=[11, 12]}; the LinkedHashMap keeps the images in argument order.
	 */
	private boolean extract(String... imageAndIds) throws Exception {
		LinkedHashMap<String, Set<String>> list = new LinkedHashMap<String, Set<String>>();
		for (int i = 0; i < imageAndIds.length; i += 2) {
			list.put(imageAndIds[i], new HashSet<String>(Arrays.asList(imageAndIds[i + 1].split(","))));
		}
		return LMRRead.createIntermidiateFiles(list, "user", tmp.getRoot() + "/");
	}

	/**
	 * Only date folder 0101 and user "user" are read here, matching the names the tests list.
	 */
	private List<TransactionNode> extracted(String name) throws Exception {
		return ServiceImageContext.readServiceImage(tmp.getRoot() + "/Extracted/0101/user/" + name + ".vsi")
				.getStatelessTransactions();
	}

	private void runMain(String list) throws Exception {
		Files.write(tmp.getRoot().toPath().resolve("user.txt"), list.getBytes());
		// main takes its paths from this file under java.home, so the test points VSIPath and
		// TXNIDPATH at the temp root, where user.txt holds the list.
		Path props = Paths.get(System.getProperty("java.home"), "LMR_Properties", "LMR_Unix.properties");
		boolean madeFolder = !Files.exists(props.getParent());
		// A null value means there was no earlier file to put back, so the finally block deletes
		// the file instead of restoring it.
		byte[] saved = madeFolder || !Files.exists(props) ? null : Files.readAllBytes(props);
		Files.createDirectories(props.getParent());
		Files.write(props, ("VSIPath=" + tmp.getRoot() + "/\nTXNIDPATH=" + tmp.getRoot()).getBytes());
		try {
			LMRRead.main(new String[] { "user" });
		} finally {
			if (saved != null) {
				Files.write(props, saved);
			} else {
				Files.delete(props);
			}
			// The file is removed first, because the folder can only be deleted once it is empty.
			if (madeFolder) {
				Files.delete(props.getParent());
			}
		}
	}

	@Test
	public void extractsListedSpecificsUnderTheirParentsRequest() throws Exception {
		image("0101/BE/Images/SVC_0101_A.vsi");
		// Only specific 11 is listed, so the result is one node that copies parent 10's request
		// (acct 0) and default response, holding just that specific with its own argument, body
		// and response; the trailing blank line does not stop the run.
		runMain("SVC_0101_A=11\n\n");
		List<TransactionNode> nodes = extracted("SVC_0101_A");
		assertEquals(1, nodes.size());
		TransactionNode node = nodes.get(0);
		assertEquals("getBill", node.getRequest().getOperation());
		assertEquals("0", node.getRequest().getArguments().get(0).getValue());
		assertEquals("default", node.getResponses().get(0).getBody());
		Transaction specific = node.getSpecifics().get(0);
		assertEquals(1, node.getSpecifics().size());
		assertEquals("1", specific.getRequest().getArguments().get(0).getValue());
		assertEquals("b1", new String(specific.getRequest().getBodyAsByteArray()));
		assertEquals("bill 1", specific.getResponses().get(0).getBody());
	}

	@Test
	public void aListLineWithoutEqualsThrows() {
		// The second line has no '=', and the resulting exception comes out of main; runMain's
		// finally still restores the properties file.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> runMain("SVC_0101_A=11\nSVC_0101_A\n"));
	}

	@Test
	public void extractsAListedNodeAsSignatureWithOneExactSpecific() throws Exception {
		image("0101/BE/Images/SVC_0101_A.vsi");
		// Listing node 20 itself gives a SIGNATURE node with exactly one EXACT specific that takes
		// the node's operation and its "usage" response, so specific 21 is not included.
		extract("SVC_0101_A", "20");
		TransactionNode node = extracted("SVC_0101_A").get(0);
		assertEquals(MatchTolerance.SIGNATURE, node.getRequest().getMatchTolerance());
		assertEquals(1, node.getSpecifics().size());
		Transaction specific = node.getSpecifics().get(0);
		assertEquals(MatchTolerance.EXACT, specific.getRequest().getMatchTolerance());
		assertEquals("getUsage", specific.getRequest().getOperation());
		assertEquals("usage", specific.getResponses().get(0).getBody());
	}

	@Test
	public void mergesByOperationAndArgumentNamesAndTypes() throws Exception {
		image("0101/BE/Images/SVC_0101_A.vsi");
		// Specifics 11 and 12 share node 10's request, and 20 and 41 are both getUsage with no
		// arguments, so each pair merges into one node with two specifics. Node 31 has its own
		// argument names, and 51 differs from 31 only in acct's type, so each stays separate: four
		// nodes in order of first appearance.
		extract("SVC_0101_A", "11,12,20,31,41,51");
		List<TransactionNode> nodes = extracted("SVC_0101_A");
		assertEquals(4, nodes.size());
		assertEquals(2, nodes.get(0).getSpecifics().size());
		assertEquals("getUsage", nodes.get(1).getRequest().getOperation());
		assertEquals(2, nodes.get(1).getSpecifics().size());
		assertEquals("account", nodes.get(2).getRequest().getArguments().get(0).getName());
		assertEquals("bill 31", nodes.get(2).getSpecifics().get(0).getResponses().get(0).getBody());
		assertEquals("bill 51", nodes.get(3).getSpecifics().get(0).getResponses().get(0).getBody());
	}

	@Test
	public void skipsUnlistedOlamBillAndBackendsWithoutImages() throws Exception {
		image("0101/BE/Images/SVC_0101_B.vsi");
		image("0101/BE/Images/SVC_0101_OLAM-BILL.vsi");
		image("0101/NOIMAGES/SVC_0101_A.vsi");
		// B is not listed, OLAM-BILL is listed but skipped, and A sits under NOIMAGES rather than
		// BE/Images, so nothing is extracted and no Extracted folder appears.
		extract("SVC_0101_OLAM-BILL", "11", "SVC_0101_A", "11");
		assertFalse(new File(tmp.getRoot(), "Extracted").exists());
	}

	@Test
	public void reportsAMissingDateFolderAndWritesNothing() throws Exception {
		image("0101/BE/Images/SVC_0101_A.vsi");
		Field imageWritten = LMRRead.class.getDeclaredField("imageWritten");
		imageWritten.setAccessible(true);
		// The static flag would otherwise keep its value from an earlier test in the same JVM, so
		// the false return reflects only this call.
		imageWritten.setBoolean(null, false);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured to check the message, and the finally block restores System.out even
		// if extract throws.
		System.setOut(new PrintStream(printed));
		try {
			assertFalse(extract("SVC_0999_A", "11"));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Date folder 0999 is not present"));
		assertFalse(new File(tmp.getRoot(), "Extracted").exists());
	}
}
