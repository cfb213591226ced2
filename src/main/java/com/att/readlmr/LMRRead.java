/*
 * Reads a text file that lists, for each service image name, the transaction ids to keep. It then
 * scans the service images under one date folder and writes new images that hold only those
 * transactions. main loads a properties file chosen by OS from the JVM home; that call also sets
 * the shared static fileSep, and main sets vsiPath and txnIdFilePath, so readFile must run after
 * it. readFile turns the lines into a name-to-id-set map for createIntermidiateFiles. That method
 * copies each matching node or specific transaction into a one-node image and merges it into a
 * per-name output image, which writeVsis saves.
 */
package com.att.readlmr;

import com.itko.lisa.vse.stateful.model.MatchTolerance;
import com.itko.lisa.vse.stateful.model.Request;
import com.itko.lisa.vse.stateful.model.Response;
import com.itko.lisa.vse.stateful.model.ServiceImage;
import com.itko.lisa.vse.stateful.model.Transaction;
import com.itko.lisa.vse.stateful.model.TransactionNode;
import com.itko.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.itko.util.ParameterList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class LMRRead {
	/**
	 * Name of the folder under each backend folder that holds the .vsi files to scan.
	 */
	private static final String imageFolder = "Images";
	private static boolean imageWritten = false;
	/**
	 * Set from TXNIDPATH in main, then joined by readFile to build the id file path.
	 */
	private static String txnIdFilePath = null;
	/**
	 * Set from VSIPath in main; it is prefixed directly to the date folder and the Extracted
	 * output folder.
	 */
	private static String vsiPath = null;
	/**
	 * Set as a side effect of getPropertiesPath, so it is null until getLMRProps has run.
	 */
	private static String fileSep = null;

	public static void main(String[] args) throws Exception {
		// The single argument names the id file (without ".txt") and also the output subfolder
		// under Extracted/<date>; with no argument this throws ArrayIndexOutOfBoundsException.
		String logindata = args[0];
		Properties props = getLMRProps();
		// getLMRProps prints the cause and returns null when the file cannot be loaded.
		if (props == null)
			throw new IOException("The LMR properties file could not be read, see the error above");
		vsiPath = props.getProperty("VSIPath");
		txnIdFilePath = props.getProperty("TXNIDPATH");
		readFile(logindata);
	}

	/**
	 * Each line is "imageName=id1,id2,...". Blank lines are skipped; another line without "="
	 * throws here. When a name repeats, the later line's set replaces the earlier one.
	 */
	private static void readFile(String logindata) throws Exception {
		// For example, TXNIDPATH "/ids" and argument "run1" on a non-Windows OS give
		// "/ids/run1.txt".
		List<String> lines = Files.readAllLines(
				Paths.get(txnIdFilePath + fileSep + logindata + ".txt"), Charset.forName("UTF-8"));
		LinkedHashMap<String, Set<String>> lisaTransactions = new LinkedHashMap<String, Set<String>>();
		for (String line : lines) {
			if (line.trim().isEmpty())
				continue;
			// A line like "Img=" splits to one element because trailing empty strings are dropped,
			// so split[1] throws; any text after a second "=" is ignored.
			String[] split = line.split("=");
			String be = split[0];
			System.out.println(be);
			Set<String> txns = new HashSet<String>();
			// Ids are stored exactly as written, so "Img=1, 2" stores "1" and " 2", and " 2" will
			// never equal a transaction id string.
			String[] txnIds = split[1].split(",");
			for (int i = 0; i < txnIds.length; i++) {
				txns.add(txnIds[i]);
			}
			lisaTransactions.put(be, txns);
		}
		// Insertion order matters: the first line's name decides which date folder is scanned.
		createIntermidiateFiles(lisaTransactions, logindata, vsiPath);
	}
	private static String getOSPathSeparator() {
		if (System.getProperty("os.name").toLowerCase().contains("win"))
			return "\\";
		else
			return "/";
	}
	
	/**
	 * Any failure, including a missing file, is caught as Throwable and turned into a null result;
	 * the stream is closed by try-with-resources.
	 */
	private static Properties getLMRProps() {
		try {
			Properties props = new Properties();

			try (FileInputStream in = new FileInputStream( getPropertiesPath())) {
				props.load(in);
			}
			return props;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds <java.home>/LMR_Properties/LMR_Windows.properties or LMR_Unix.properties, depending
	 * on whether os.name contains "win".
	 */
	private static String getPropertiesPath() {
		String javaHome = System.getProperty("java.home");
		System.out.println("Inside processFiles JAVA HOME..." + javaHome);
		fileSep = getOSPathSeparator();
		String osName = System.getProperty("os.name").toLowerCase();

		String LMRPropFileName = null;

		if (osName.contains("win")) {
			LMRPropFileName = "LMR_Windows.properties";
		} else {
			LMRPropFileName = "LMR_Unix.properties";
		}

		String lmrPropPath = javaHome + fileSep +"LMR_Properties"+ fileSep + LMRPropFileName;

		System.out.println("*********************************  getPropertiesPath():" + lmrPropPath);
		return lmrPropPath;
	}
	

	/**
	 * Copies the listed transactions out of the service images of the date folder
	 * and writes them under "Extracted".
	 */
	public static boolean createIntermidiateFiles(LinkedHashMap<String, Set<String>> lisaTransactions, String logindata,
			String vsiPath) throws Exception {
		// Collects output images keyed by input image name across every backend folder, so later
		// matches for the same name merge into one image.
		HashMap<String, ServiceImage> BaseVsis = new HashMap<String, ServiceImage>();

		// The date is the text after the first "_" of the first key: "Img_v1" gives "v1" and
		// "A_B_C" gives "B"; an empty map or a key with no "_" throws.
		Map.Entry<String, Set<String>> entryValue = lisaTransactions.entrySet().iterator().next();
		String key = entryValue.getKey();
		String[] split = key.split("_");
		String date = split[1];

		// No separator is added, so VSIPath must end with one, e.g. "/vsi/" + "v1".
		File dateWisefolder = new File(vsiPath + date);

		if (dateWisefolder.exists()) {
			if (dateWisefolder.isDirectory()) {
				File[] dateWiseSubfolder = dateWisefolder.listFiles();
				for (File Subfolder : dateWiseSubfolder) {
					if (Subfolder.isDirectory()) {
						String BackEndType = Subfolder.getName();
						File imageDir = new File(dateWisefolder.getPath() + "/" + BackEndType + "/"
								+ imageFolder + "/");
						if(imageDir.exists()){
							for (File vsiFile : imageDir.listFiles()) {
								// The file name without its extension must equal a map key exactly
								// to be read.
								String inputImageName = FilenameUtils.removeExtension(vsiFile.getName());
								// Files whose name contains "OLAM-BILL" are skipped even when
								// listed in the map.
								if(vsiFile.getName() != null && vsiFile.getName().contains("OLAM-BILL")){
									continue;
								}
								if (vsiFile.getName() != null
										&& lisaTransactions.containsKey(inputImageName)) {
									try {
										ServiceImage inputImage = ServiceImageContext
												.readServiceImage(vsiFile.getAbsolutePath());
										List<TransactionNode> inputTransactionNodes = inputImage
												.getStatelessTransactions();
										for (TransactionNode inputTransactionNode : inputTransactionNodes) {
											Set<String> inputTransactionIds = lisaTransactions
													.get(inputImageName);
											// A node is matched by the decimal string of its id; a
											// matching node is copied whole with its own responses
											// as a signature-style node.
											if (inputTransactionIds.contains(inputTransactionNode.getId() + "")) {
												System.out.println("Txid Matches ====>" + inputTransactionNode.getId());
												ServiceImage sourceImage = null;
												ServiceImage outputImage = null;
												if (BaseVsis.containsKey(inputImageName)) {
													outputImage = BaseVsis.get(inputImageName);
												} else {
													outputImage = new ServiceImage();
													
													outputImage.setName(inputImageName);
												}
												sourceImage = createSigntaureAsTransansaction(inputTransactionNode);
												mergeImages(sourceImage, outputImage);
												BaseVsis.put(outputImage.getName(), outputImage);
												// Skips the node's specifics, so they are not also
												// added when the node itself matched.
												continue;
											}
											List<Transaction> inputTransactions = inputTransactionNode.getSpecifics();
											for (Transaction inputTransaction : inputTransactions) {
												// Each matching specific is copied together with its
												// parent node's request and responses.
												if (inputTransactionIds.contains(inputTransaction.getId() + "")) {
													System.out.println(
															"Txid Matches Specifics====>" + inputTransaction.getId());
													ServiceImage sourceImage = null;
													ServiceImage outputImage = null;
													if (BaseVsis.containsKey(inputImageName)) {
														outputImage = BaseVsis.get(inputImageName);
													} else {
														outputImage = new ServiceImage();
														
														outputImage.setName(inputImageName);
													}
													sourceImage = copyTransansaction(inputTransaction);
													mergeImages(sourceImage, outputImage);
													String name = outputImage.getName();
													System.out.println("12345   " +name);
													BaseVsis.put(outputImage.getName(), outputImage);

												}
											}
										}
									} catch (Exception e) {
										// A failure on one image is printed and scanning continues
										// with the next file.
										e.printStackTrace();
									}
								}
								// Runs for every file in the Images folder, matched or not, and
								// rewrites every image collected so far; the files are
								// overwritten, so each ends with the latest merged state.
								writeVsis(logindata, BaseVsis, date, vsiFile,vsiPath);		
							}
						}
					}
				}
			}
			// imageWritten becomes true once writeVsis writes any image during this JVM run, and it is
			// never set back to false.
			return imageWritten;
		} else {
			System.out.println("Date folder " + date + " is not present in " + vsiPath + " Folder Pls Check!!!");
			return imageWritten;
		}

	}
	/**
	 * Each collected image is written as XML to vsiPath/Extracted/<date>/<logindata>/<name>.vsi,
	 * and the folder is created first.
	 */
	private static void writeVsis(String logindata, HashMap<String, ServiceImage> BaseVsis, String date, File vsiFile, String vsiPath)
			throws FileNotFoundException {
		Set<String> imageNames = BaseVsis.keySet();
		for (String image : imageNames) {
			File file = new File(vsiPath+"Extracted/"  + date + "/" + logindata);
		
			try {
				file.mkdirs();
				file.createNewFile();
				// Grants execute, read and write to all users on the output folder.
				file.setExecutable(true, false);
				file.setReadable(true, false);
				file.setWritable(true, false);
			} catch (IOException e) {
				e.printStackTrace();
				
			}
			
			PrintWriter out = new PrintWriter(new FileOutputStream(vsiPath + "Extracted/" + date + "/"  + logindata + "/" + image + ".vsi" , false));
			ServiceImageContext.writeXML(out, BaseVsis.get(image));
			imageWritten = true;
			out.flush();
			out.close();
		}
	}

	/**
	 * True only when the text after the last dot is "vsi" in any case and the dot is not first:
	 * "a.VSI" is true, while ".vsi" and "a" are false.
	 */
	private static boolean isVsiFile(File file) {
		String fileName = file.getName();
		if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
			String stringAfterDot = fileName.substring(fileName.lastIndexOf(".") + 1);
			if (stringAfterDot.equalsIgnoreCase("vsi")) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Builds a one-node image: the node copies the parent's request fields and responses, and its
	 * single specific copies the input transaction's request fields and responses.
	 */
	public static ServiceImage copyTransansaction(Transaction inputTransaction) {
		ServiceImage outputServiceImage = new ServiceImage();
		TransactionNode transactionNode = new TransactionNode();
		TransactionNode parent = inputTransaction.getParent();
		Request outputRequest = transactionNode.getRequest();
		Request inputRequest = parent.getRequest();
		outputRequest.setArguments(inputRequest.getArguments());
		outputRequest.setBody(inputRequest.getBodyAsByteArray());
		outputRequest.setMatchScript(inputRequest.getMatchScript());
		outputRequest.setMatchTolerance(inputRequest.getMatchTolerance());
		outputRequest.setOperation(inputRequest.getOperation());
		List<Response> responses = parent.getResponses();
		for (Response response : responses) {
			transactionNode.addResponse(response.createCopy());
		}

		Transaction transaction = transactionNode.createSpecificTransaction();
		outputRequest = transaction.getRequest();
		inputRequest = inputTransaction.getRequest();
		outputRequest.setArguments(inputRequest.getArguments());
		outputRequest.setBody(inputRequest.getBodyAsByteArray());
		outputRequest.setMatchScript(inputRequest.getMatchScript());
		outputRequest.setMatchTolerance(inputRequest.getMatchTolerance());
		outputRequest.setOperation(inputRequest.getOperation());
		responses = inputTransaction.getResponses();
		for (Response response : responses) {
			// Removes the current first response before each add, which requires the new specific
			// to hold at least one response at every pass, or get(0) throws.
			transaction.removeResponse(transaction.getResponses().get(0));
			transaction.addResponse(response.createCopy());
		}
		// Links the specific to the new node, the same linking that mergeImages uses to attach
		// specifics.
		transaction.setParentTransaction(transactionNode);
		outputServiceImage.addStatelessTransaction(transactionNode);

		return outputServiceImage;

	}

	/**
	 * Builds a one-node image from a node alone: the node and its single specific both carry the
	 * node's request, and the specific also takes the node's responses.
	 */
	public static ServiceImage createSigntaureAsTransansaction(TransactionNode parent) {
		ServiceImage outputServiceImage = new ServiceImage();
		TransactionNode transactionNode = new TransactionNode();

		Request outputRequest = transactionNode.getRequest();
		Request inputRequest = parent.getRequest();
		outputRequest.setArguments(inputRequest.getArguments());
		outputRequest.setBody(inputRequest.getBodyAsByteArray());
		outputRequest.setMatchScript(inputRequest.getMatchScript());
		outputRequest.setMatchTolerance(inputRequest.getMatchTolerance());
		outputRequest.setOperation(inputRequest.getOperation());
		List<Response> responses = parent.getResponses();
		for (Response response : responses) {
			transactionNode.addResponse(response.createCopy());
		}

		Transaction transaction = transactionNode.createSpecificTransaction();
		outputRequest = transaction.getRequest();
		// Reads from the new node's already copied request, so the specific mirrors it except for
		// its tolerance.
		inputRequest = transactionNode.getRequest();
		outputRequest.setArguments(inputRequest.getArguments());
		outputRequest.setBody(inputRequest.getBodyAsByteArray());
		outputRequest.setMatchScript(inputRequest.getMatchScript());
		// The specific always uses EXACT instead of the source tolerance.
		outputRequest.setMatchTolerance(MatchTolerance.EXACT);
		outputRequest.setOperation(inputRequest.getOperation());
		responses = parent.getResponses();
		for (Response response : responses) {
			transaction.removeResponse(transaction.getResponses().get(0));
			transaction.addResponse(response.createCopy());
		}
		transaction.setParentTransaction(transactionNode);
		outputServiceImage.addStatelessTransaction(transactionNode);
		return outputServiceImage;
	}

	/**
	 * Each source node is compared with every output node by operation and then by argument names
	 * and types. On a full match, the first source specific is attached to that output node;
	 * otherwise a copy of the source node is queued and added as a new node. The copy methods in
	 * this class each produce a single node.
	 */
	private static void mergeImages(ServiceImage sourceImage, ServiceImage outputImage) {
		TransactionNode tempTransactionNode = null;
		boolean argumentMatching = false;
		// Never reset inside the loop, so once a specific is merged, no queued node is added for
		// the rest of this call.
		boolean added = false;
		List<TransactionNode> sourceTransactionNodes = sourceImage.getStatelessTransactions();
		for (TransactionNode sourceTransactionNode : sourceTransactionNodes) {
			argumentMatching = false;
			List<TransactionNode> outputTransactionNodes = outputImage.getStatelessTransactions();
			// An empty output image takes a copy of the source node directly, without any
			// comparison.
			if (outputTransactionNodes == null || outputTransactionNodes.size() < 1) {
				outputTransactionNodes.add(sourceTransactionNode.createNodeCopy());
			} else {
				for (TransactionNode outputTransactionNode : outputTransactionNodes) {
					if (sourceTransactionNode.getRequest().getOperation()
							.equals(outputTransactionNode.getRequest().getOperation())) {
						if (isArgumentsMatching(sourceTransactionNode, outputTransactionNode)) {
							List<Transaction> sourceTransactions = sourceTransactionNode.getSpecifics();
							Iterator<Transaction> iterator = sourceTransactions.iterator();
							if (iterator.hasNext()) {
								Transaction sourceTransaction = iterator.next();
								sourceTransaction.createCopy().setParentTransaction(outputTransactionNode);
								argumentMatching = true;
								added = true;
							}
						} else {
							// Same operation but different arguments becomes a separate node;
							// setting the flag stops the check below from copying again.
							tempTransactionNode = sourceTransactionNode.createNodeCopy();
							argumentMatching = true;
						}
					}
					// Once an earlier output node set argumentMatching for this source node, later
					// output nodes with other operations do not queue another copy.
					if (!argumentMatching) {
						tempTransactionNode = sourceTransactionNode.createNodeCopy();
					}
				}
			}
			// The queued copy is added only when no specific was merged.
			if (tempTransactionNode != null && !added) {
				outputImage.addStatelessTransaction(tempTransactionNode);
				tempTransactionNode = null;
			}
		}
	}

	private static boolean isArgumentsMatching(TransactionNode sourceTransactionNode,
			TransactionNode resultTransactionNode) {
		Request sourceRequest = sourceTransactionNode.getRequest();
		Request resultRequest = resultTransactionNode.getRequest();
		ParameterList sourceParameterList = sourceRequest.getArguments();
		ParameterList resultParameterList = resultRequest.getArguments();
		boolean found = false;
		// True only when both lists have equal size and every position matches in name and type.
		// Two empty lists match.
		if (sourceParameterList.size() == resultParameterList.size()) {
			int size = sourceParameterList.size();
			found = true;
			for (int i = 0; i < size; i++) {
				// Only names and types are compared, never values, so two "id" arguments of the
				// same type match even with different values.
				if (!sourceParameterList.get(i).getName().equals(resultParameterList.get(i).getName())) {
					found = false;
					break;
				} else if (!sourceParameterList.get(i).getType().equals(resultParameterList.get(i).getType())) {
					found = false;
					break;
				}
			}
			return found;
		}
		return found;
	}

}
