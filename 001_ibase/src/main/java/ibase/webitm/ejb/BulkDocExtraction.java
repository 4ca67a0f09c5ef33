/*
 * Reprocesses a user's stored documents in bulk. The XML entry point parses the header and detail
 * strings into DOMs. The Document entry point reads user_id, from_date and to_date from the detail
 * DOM, selects that user's documents created in the range, and hands each stored overview JSON and
 * document id to refreshDocument. refreshDocument fills any missing processing settings from
 * document-type defaults, splits proc_mtd into a dash-separated chain of steps, calls the
 * extraction service, and runs the lookup steps the chain names. It then saves a step trail, the
 * extracted data and a status for the document, and a failure on one document is logged without
 * stopping the loop.
 */
package ibase.webitm.ejb;

import com.itextpdf.text.pdf.PdfReader;

import ibase.ai.entityid.DocumentProcessTrail;
import ibase.ai.entityid.ItemLookUp;
import ibase.ai.entityid.RasaAIEngine;
import ibase.ai.entityid.WitAIEngine;
import ibase.ejb.CommonDBAccessEJB;
import ibase.hibernate.dao.DocTypeProcDAO;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.APIUtility;
import ibase.webitm.utility.ITMException;
import ibase.webitm.utility.InvoiceReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class BulkDocExtraction extends ProcessEJB
{
    /**
     * Shared by every method of the instance; the XML entry point declares a local variable with
     * the same name, which hides this field there.
     */
    E12GenericUtility genericUtility = new E12GenericUtility();
    /**
     * Used to turn message codes into the text that process returns to its caller.
     */
    ITMDBAccessEJB itmDBAccessEJB = new ITMDBAccessEJB();

    /**
     * The no-argument form does no work and always returns an empty string.
     */
    public String process() throws ITMException
    {
        return "";
    }

    /**
     * A blank or null XML string leaves its Document null instead of being parsed. Any exception,
     * from parsing or from the Document overload, is caught and its message becomes the return
     * value, so callers of this form get failures as text rather than as a thrown ITMException.
     */
    public String process(String xmlString, String xmlString2, String windowName, String xtraParams)
            throws RemoteException, ITMException
    {
        Document headerDom = null;
        Document detailDom = null;
        E12GenericUtility genericUtility = new E12GenericUtility();
        String retStr = "";


        BaseLogger.log("2", null, null, "04122023 xmlString==" + xmlString);
        BaseLogger.log("2", null, null, "04122023 xmlString2==" + xmlString2);
        try
        {
            if(xmlString != null && (xmlString.trim()).length() !=0)
            {
                headerDom = genericUtility.parseString(xmlString);
            }
            if(xmlString2 != null && (xmlString2.trim()).length() !=0)
            {
                detailDom = genericUtility.parseString(xmlString2);
            }
            // Hands both DOMs to the overload, whose string result becomes this method's return
            // value.
            retStr = process(headerDom,detailDom, windowName, xtraParams);
        }catch(Exception e)
        {
            BaseLogger.log("0", null, null, "Exception :BulkDocExtraction :process(String xmlString, String xmlString2, String windowName, String xtraParams):" + e.getMessage() +":");
            e.printStackTrace();
            retStr = e.getMessage();
        }
        return retStr;
    }

    public String process(Document headerDom, Document detailDom, String windowName, String xtraParams)
            throws RemoteException, ITMException
    {
        // Starts as a single space, but every path that reaches the final return first replaces it
        // with a validation message, the success or failure lookup, or a close error.
        String errString = " ";
        Connection conn = null;
        String userId = "";
        String fromDate = "";
        String toDate = "";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Fixed object name that refreshDocument uses to find the extraction template and to tag
        // the usage log.
        String objName = "invoice-transaction";

        try
        {

            // conn was just set to null, so a connection is always requested here; auto-commit is
            // turned off so the rollback in the later catch applies to work done on this
            // connection.
            if (conn == null)
            {
                conn = getConnection();
                conn.setAutoCommit(false);
            }
            BaseLogger.log("3", null, null, "BulkDocExtraction ejbCreate called.........");

        }catch(Exception e)
        {
            // Only logged; the next block still runs with whatever conn holds.
            BaseLogger.log("0", null, null, "Exception :BulkDocExtraction :ejbCreate :==>"+e.getMessage());
        }

        try
        {
            UserInfoBean userInfo = getUserInfo();
            // checkNull turns null or the literal text null into an empty string, so the emptiness
            // checks below treat both the same way.
            userId = checkNull(genericUtility.getColumnValue("user_id",detailDom));
            fromDate = checkNull(genericUtility.getColumnValue("from_date",detailDom));
            toDate = checkNull(genericUtility.getColumnValue("to_date",detailDom));
            BaseLogger.log("2", null, null, "userId===" + userId);
            BaseLogger.log("2", null, null, "fromDate==" + fromDate);
            BaseLogger.log("2", null, null, "toDate==" + toDate);
            // Starts at 1 and goes up once per fetched row, whether or not that refresh succeeded,
            // so counter minus 1 is the number of rows read.
            int counter = 1;

            // Checked in a fixed order: user, then from date, then to date. Only the first empty
            // value picks the message, and no query runs.
            if("".equalsIgnoreCase(userId))
            {
                errString = itmDBAccessEJB.getErrorString("","NULENTC","","",conn);
            }else if("".equalsIgnoreCase(fromDate))
            {
                errString = itmDBAccessEJB.getErrorString("","NULFRDT","","",conn);
            }else if("".equalsIgnoreCase(toDate))
            {
                errString = itmDBAccessEJB.getErrorString("","NULTODT","","",conn);
            }else{
                // BETWEEN includes both ends. A to_date with no time part is taken up to the last
                // second of that day, so documents created later that day are included.
                String sql = "SELECT DC.OVERVIEW_DATA AS OVERVIEW_DATA, UDC.DOC_ID AS DOC_ID FROM USER_DOC_CONTENTS UDC, DOC_CONTENTS DC\n" +
                        "WHERE UDC.CREA_DATE BETWEEN ? AND ? AND UDC.USER_ID=? AND DC.DOC_ID=UDC.DOC_ID";
                pstmt = conn.prepareStatement(sql);
                // The application-format value is rewritten in database format and then given to
                // Timestamp.valueOf. That call accepts only the yyyy-mm-dd hh:mm:ss form and
                // throws IllegalArgumentException on anything else, which ends in the catch below.
                pstmt.setTimestamp(1, Timestamp.valueOf(genericUtility.getValidDateTimeString(fromDate,genericUtility.getApplDateFormat(),genericUtility.getDBDateFormat())));
                // A to_date that contains a colon is taken as already having a time; one without a
                // colon gets 23:59:59 appended before conversion.
                pstmt.setTimestamp(2, Timestamp.valueOf(genericUtility.getValidDateTimeString(toDate.indexOf(":") == -1 ? toDate + " 23:59:59" : toDate,genericUtility.getApplDateFormat(),genericUtility.getDBDateFormat())));
                pstmt.setString(3,userId);
                rs = pstmt.executeQuery();
                // Each row is one document of this user within the range; OVERVIEW_DATA holds the
                // JSON settings that refreshDocument starts from.
                while (rs.next())
                {
                    BaseLogger.log("2", null, null, "count of documents which are refreshed ["+counter+"]");
                    String overviewData = rs.getString("OVERVIEW_DATA");
                    String docId = rs.getString("DOC_ID");
                    // Per-document failures are caught here so the remaining rows still get
                    // refreshed; they are only logged.
                    try
                    {
                        refreshDocument(overviewData, docId, objName, userInfo);
                    }
                    catch (Exception e)
                    {
                        BaseLogger.log("0", null, null, "Something went wrong while refreshing the document with document Id = " + docId +" \n Following is the cause of Exception:::>"+e.getMessage());
                        e.printStackTrace();
                    }
                    counter++;
                }
                // The outcome is judged by row count, not by refresh results. Three matching rows
                // leave counter at 4 and select REFSUC even if every refresh failed; no rows leave
                // it at 1 and select REFAIL.
                if(counter >1){
                    errString = itmDBAccessEJB.getErrorString("","REFSUC","","",conn);
                }else{
                    errString = itmDBAccessEJB.getErrorString("","REFAIL","","",conn);
                }
            }
            BaseLogger.log("3", null, null, "04122023 errString:::[" + errString + "]");
        }catch(Exception e)
        {
            try
            {
                // A rollback failure is only logged, so the original exception is still the one
                // wrapped and thrown.
                conn.rollback();
            }catch(Exception d)
            {
                BaseLogger.log("0", null, null, "Exception : BulkDocExtraction =>"+d.toString());
            }
            BaseLogger.log("0", null, null, "Exception :BulkDocExtraction :process(String xmlString2, String xmlString2, String windowName, String xtraParams):" + e.getMessage() +":");
            e.printStackTrace();
            // The XML entry point catches this wrapper and returns its message as text.
            throw new ITMException(e);
        }finally{
            BaseLogger.log("3", null, null, "Closing Connection....");
            try
            {
                if(rs!=null)
                {
                    rs.close();
                    rs = null;
                }
                if(pstmt!=null)
                {
                    pstmt.close();
                    pstmt = null;
                }
                if(conn!=null)
                {
                    conn.close();
                    conn = null;
                }
            }catch(Exception e)
            {
                // Returning from finally replaces both the normal result and any ITMException
                // thrown above with the close failure's message.
                errString = e.getMessage();
                e.printStackTrace();
                return errString;
            }
        }
        return errString;
    }

    private void refreshDocument(String jsonString, String docId, String objName, UserInfoBean userInfo) throws JSONException {

        DocumentHandlerWrapperEJB docHandlerWrpEJB = new DocumentHandlerWrapperEJB();
        DocumentProcessTrail docProcTrail = new DocumentProcessTrail();
        InvoiceReader invoiceReader = new InvoiceReader();
        E12GenericUtility e12GenericUtility = new E12GenericUtility();
        DocTypeProcDAO docTypeProcDAO = new DocTypeProcDAO();
        JSONObject procTrailObj = new JSONObject();
        JSONObject extractedData = new JSONObject();
        JSONObject queryParamObj = new JSONObject();
        String extData = "";
        String currentProcMtd = "";
        String currentReqParamTrail = "";
        String ocrData = "";
        // Holds four nulls until proc_mtd is split. If an exception comes earlier, the catch finds
        // checkNull(procMethods[0]) and currentProcMtd both empty and files the error under an
        // empty key.
        String[] procMethods = new String[4];
        String procApiName = "";
        // Starts as I; set to C after a completed extraction chain and to E after any reported or
        // thrown failure.
        String procStatus = "I";
        String errMessage = "";
        String errorJson = "";
        JSONObject overviewData = new JSONObject();
        // Stays empty unless the request-limit check returns an error JSON; the failure branch
        // reads its error and Root fields.
        JSONObject jsonObject= new JSONObject();
        try {
            BaseLogger.log("3", userInfo, null, "Inside refreshDocument");

            docHandlerWrpEJB.setUserInfo(userInfo);
            // If the stored overview is not valid JSON, this throws and the catch records it;
            // queryParamObj then stays empty, so the overview is not rewritten later.
            queryParamObj = new JSONObject(jsonString);
            String documentType = queryParamObj.optString("doc_type");
            // Defaults are fetched only when at least one of the three settings is empty, and each
            // is copied only when its own value is empty. For example, a stored proc_mtd with an
            // empty ai_proc_templ keeps its proc_mtd and takes only the template from the
            // defaults.
            if (("".equalsIgnoreCase(checkNull(queryParamObj.optString("proc_mtd")))) || ("".equalsIgnoreCase(checkNull(queryParamObj.optString("ai_proc_templ")))) || ("".equalsIgnoreCase(checkNull(queryParamObj.optString("ai_proc_variables")))))
            {
                JSONObject tempObj = docTypeProcDAO.getDocTypeProcParams(userInfo, documentType, queryParamObj.optString("ent_type"), queryParamObj.optString("ent_code"), queryParamObj.optString("file_type"));
                if ("".equalsIgnoreCase(checkNull(queryParamObj.optString("proc_mtd")))) {
                    queryParamObj.put("proc_mtd", tempObj.optString("proc_mtd"));
                }

                if ("".equalsIgnoreCase(checkNull(queryParamObj.optString("ai_proc_templ")))) {
                    queryParamObj.put("ai_proc_templ", tempObj.optString("ai_proc_templ"));
                }

                if ("".equalsIgnoreCase(checkNull(queryParamObj.optString("ai_proc_variables")))) {
                    queryParamObj.put("ai_proc_variables", tempObj.optString("ai_proc_variables"));
                }
            }
            // ai_proc_variables is stored as a JSON string inside the overview, so it is parsed
            // into an object here, once the defaults are filled in. If it is still empty or
            // malformed, this throws before any trail entry exists.
            queryParamObj.put("ai_proc_variables", new JSONObject(queryParamObj.optString("ai_proc_variables")));
            CommonDBAccessEJB commonDBAccessEJB = new CommonDBAccessEJB();
            // Looks up the extraction template for this object name and document type; single
            // quotes in the type are doubled so they stay inside the SQL literal.
            String extractTempl = E12GenericUtility.checkNull(commonDBAccessEJB.getDBColumnValue("OBJ_ATTACH_CONFIG", "EXTRACT_TEMPL", "WHERE OBJ_NAME='" + objName + "' AND DOC_TYPE='" + documentType.replace("'", "''") + "'", userInfo.getTransDB()));
            procApiName = checkNull(queryParamObj.optString("proc_mtd"));
            // proc_mtd is a dash-separated chain of step codes checked by position below. For
            // P-AI-IL-UC the steps are P, AI, IL and UC; an empty proc_mtd splits into a single
            // empty step.
            procMethods = procApiName.split("[-]");
            // The trail holds one entry per step, keyed by the step code, and each stage below
            // overwrites the entry for the step it ran.
            procTrailObj = docProcTrail.createDocTrailJSON(procMethods, procApiName);
            currentProcMtd = procMethods[0];
            docProcTrail.configureProcTrail(docId, procApiName, procMethods[0], userInfo);
            // This is any earlier output of the first step, and it is later passed on as OCR_DATA.
            // Whether it is empty decides which service call is made below.
            ocrData = checkNull(docProcTrail.getResponseData());
            errMessage = docHandlerWrpEJB.validateCustomerDetails(checkNull(queryParamObj.optString("ent_type")), checkNull(queryParamObj.optString("ent_code")), userInfo);
            if ("".equalsIgnoreCase(checkNull(errMessage))) {
                APIUtility apiUtility = new APIUtility();
                queryParamObj.put("extract_templ", extractTempl);
                queryParamObj.put("objName", objName);
                queryParamObj.put("userId", userInfo.getLoginCode());
                queryParamObj.put("enterprise", userInfo.getEnterprise());
                // The first entry is sent as proc_api_key and later given to the vector lookup;
                // the second is the scope written to the API call log.
                ArrayList<String> apiKeyParams = apiUtility.getAPIKey(userInfo, queryParamObj.optString("proc_mtd"));
                if (!apiKeyParams.isEmpty() && apiKeyParams.size() > 0) {
                    queryParamObj.put("proc_api_key", apiKeyParams.get(0));
                }
                String procApiScope = "";
                if (!apiKeyParams.isEmpty() && apiKeyParams.size() > 1) {
                    procApiScope = apiKeyParams.get(1);
                }
                // This snapshot is taken before IS_OCR_EXIST or OCR_DATA is added, so trail
                // entries record the request without them.
                currentReqParamTrail = queryParamObj.toString();
                String dataExtractorServiceURL = "";
                String respString = "";
                JSONObject responseObj = null;
                int status = 0;
                // An empty answer means the enterprise is within its request limit. Otherwise no
                // service is called, status stays 0, and the returned JSON goes to the failure
                // branch.
                errorJson = E12GenericUtility.checkNull(e12GenericUtility.isRequestLimitExceeded( userInfo.getEnterprise(),"JSON", userInfo));
                BaseLogger.log("2", null, null, "line no 2395 errMessage: [" + errorJson + "]");
                if ("".equalsIgnoreCase(errorJson))
                {

                    // With no stored first-step output, the file itself goes to the configured
                    // extractor, whose reply carries both the first-step text and the extracted
                    // result.
                    if ("".equalsIgnoreCase(ocrData)) {
                        queryParamObj.put("IS_OCR_EXIST", "false");
                        String fileName = docHandlerWrpEJB.getDocumentFile(docId, userInfo.getTransDB());
                        String docContentDetails = docHandlerWrpEJB.getDocContentDetails(docId, userInfo);
                        JSONObject docContentDetailsJSON = new JSONObject(docContentDetails);
                        File file = new File(fileName);
                        BaseLogger.log("3", null, null, "24032023 fileName [" + fileName + "]");
                        // The type is the text after the last dot; a name without a dot yields the
                        // whole name, which matters only for the pdf check below.
                        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                        System.out.println("print fileType line no 2445:::::::::"+fileType);
                        Map<String, Map<String, String>> pythonServicesMap = CommonConstants.EXTRACTION_PYTHON_SERVICES;
                        BaseLogger.log("3", null, null, "InvoiceReader readInvoice() getDataExtractorServiceURL pythonServicesMap::" + pythonServicesMap);
                        if (pythonServicesMap != null) {
                            Map<String, String> proteusSenseServiceDetails = pythonServicesMap.get("DATA_EXTRACTOR");
                            String protocol = proteusSenseServiceDetails.get("PROTOCOL");
                            String host = proteusSenseServiceDetails.get("HOST");
                            String port = E12GenericUtility.checkNull(proteusSenseServiceDetails.get("PORT"));
                            String path = proteusSenseServiceDetails.get("ENDPOINT");
                            dataExtractorServiceURL = String.format("%s://%s%s/%s",protocol, host, port, path);
                        }
                        // All parameters travel URL-encoded in a single jsonData query parameter
                        // next to the multipart file.
                        String encodedParams = URLEncoder.encode(queryParamObj.toString(), "UTF-8");
                        String dataExtractorService =dataExtractorServiceURL + "?jsonData=" + encodedParams;
                        BaseLogger.log("3", null, null, "2430 makeMultipartRequest START [" + System.currentTimeMillis() + "]");
                        byte[] ocrResponse = E12GenericUtility.makeMultipartRequest(dataExtractorService, file);
                        // Usage is logged by pages. Non-PDF files count as one page, and an
                        // unreadable PDF counts as 0 because getPDFNumberOfPages returns 0 on
                        // failure.
                        int noOfPages = 1;
                        if ("pdf".equalsIgnoreCase(fileType) && file != null)
                        {
                            InputStream pdfFileStream = new FileInputStream(file);
                            noOfPages = getPDFNumberOfPages(pdfFileStream);
                            pdfFileStream.close();
                        }
                        e12GenericUtility.createAIApiLog(userInfo, noOfPages, objName, "OpenAI");
                        BaseLogger.log("3", null, null, "2432 makeMultipartRequest END [" + System.currentTimeMillis() + "]");
                        respString = new String(ocrResponse);
                        BaseLogger.log("3", null, null, " result [" + respString + "]");
                        // The reply is parsed before the error check, so a non-JSON reply throws
                        // here and is recorded by the catch under the first step.
                        responseObj = new JSONObject(respString);
                        // An error key or closing error tag anywhere in the text forces status 0.
                        // Otherwise the reply's status field decides, only 1 counts as success,
                        // and getInt throws if the field is missing.
                        if (respString.indexOf("\"Errors\"") == -1 && respString.indexOf("\"error\"") == -1 && respString.indexOf("</Errors>") == -1 && respString.indexOf("</error>") == -1) {
                            status = responseObj.getInt("status");
                        } else {
                            status = 0;
                        }

                        if (status == 1)
                        {
                            JSONObject ocrDataObj = new JSONObject();
                            ocrDataObj = responseObj.optJSONObject("result");
                            // On success the returned first-step text goes into the trail; the
                            // result of the same reply is used as the extracted data further down.
                            if (ocrDataObj.has("OCR_DATA")) {
                                ocrData = ocrDataObj.optString("OCR_DATA");
                                procTrailObj.put(procMethods[0], docProcTrail.setProcTrailJSON(procApiName, ocrData, currentReqParamTrail, ""));
                            } else {
                                BaseLogger.log("3", null, null, "OCR Data not found in response");
                            }
                        } else {
                            // On failure the raw reply is kept as the first step's error.
                            procTrailObj.put(procMethods[0], docProcTrail.setProcTrailJSON(procApiName, ocrData, currentReqParamTrail, respString));
                        }
                    } else {
                        // Stored first-step output is reused: it is sent as OCR_DATA, the first
                        // step's trail entry is blanked, and the call goes to a fixed layout path
                        // rather than the configured endpoint.
                        queryParamObj.put("OCR_DATA", ocrData);
                        procTrailObj.put(procMethods[0], "");
                        Map<String, Map<String, String>> pythonServicesMap = CommonConstants.EXTRACTION_PYTHON_SERVICES;
                        if (pythonServicesMap != null) {
                            Map<String, String> proteusSenseServiceDetails = pythonServicesMap.get("DATA_EXTRACTOR");
                            String protocol = proteusSenseServiceDetails.get("PROTOCOL");
                            String host = proteusSenseServiceDetails.get("HOST");
                            String port = E12GenericUtility.checkNull(proteusSenseServiceDetails.get("PORT"));
                            String path = "proteusservices/OpenAIDataExtractor/getlayouttextaidata";
                            dataExtractorServiceURL = String.format("%s://%s%s/%s", protocol, host, port, path);
                        }
                        String fileName = docHandlerWrpEJB.getDocumentFile(docId, userInfo.getTransDB());
                        File file = new File(fileName);
                        BaseLogger.log("3", null, null, "24032023 fileName [" + fileName + "]");
                        String fileType = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
                        // From here on, failures belong to the second step if there is one, so the
                        // catch and the failure branch file them under it.
                        currentProcMtd = procMethods.length > 1 ? procMethods[1] : currentProcMtd;
                        BaseLogger.log("3", null, null, "callPythonService START [" + System.currentTimeMillis() + "]");
                        respString = e12GenericUtility.callPythonService(dataExtractorServiceURL, queryParamObj, userInfo);
                        int noOfPages = 1;
                        if ("pdf".equalsIgnoreCase(fileType) && file != null)
                        {
                            InputStream pdfFileStream = new FileInputStream(file);
                            noOfPages = getPDFNumberOfPages(pdfFileStream);
                            pdfFileStream.close();
                        }
                        e12GenericUtility.createAIApiLog(userInfo, noOfPages, objName, "OpenAI");
                        BaseLogger.log("3", null, null, "callPythonService END [" + System.currentTimeMillis() + "]");
                        responseObj = new JSONObject(respString);
                        if (respString.indexOf("\"Errors\"") == -1 && respString.indexOf("\"error\"") == -1 && respString.indexOf("</Errors>") == -1 && respString.indexOf("</error>") == -1)
                        {
                            status = responseObj.getInt("status");
                        } else {
                            status = 0;
                        }
                    }
                } else {
                    jsonObject = new JSONObject(errorJson);
                }
                // Logged on every path through the service section, including the limit case where
                // status is 0 and respString is empty. The recorded request is the original
                // overview string, not the enriched parameters.
                apiUtility.writeApiCallLog(userInfo, respString, status+"", "", "",jsonString, procApiName, dataExtractorServiceURL, procApiScope, "A", "","");
                if (status == 1) {
                    extractedData = responseObj.optJSONObject("result");
                    // A second step containing AI means the result holds layout text in
                    // EXTRACT_LAYOUT_DATA, which is converted to JSON before any lookup.
                    if (procMethods.length > 1 && procMethods[1].contains("AI")) {
                        String csvData = extractedData.optString("EXTRACT_LAYOUT_DATA");
                        procTrailObj.put(procMethods[1], docProcTrail.setProcTrailJSON(procApiName, csvData, currentReqParamTrail, ""));
                        // Later failures are filed under the third step when one exists.
                        currentProcMtd = procMethods.length > 2 ? procMethods[2] : currentProcMtd;
                        extractedData = e12GenericUtility.convertCSVToJSON(csvData, userInfo);
                        // The converter reports failure in its own status field. Throwing sends
                        // that failure to the catch, which records it under the current step.
                        if ("error".equals(extractedData.optString("status"))) {
                            throw new Exception(extractedData.optString("message"));
                        }
                        // VIL and AIL run the vector lookup over the lines array. AIL also passes
                        // the IL check below, so both lookups run, and the item lookup's entry
                        // overwrites the same third-step trail key.
                        if (procMethods.length > 2 && (E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("VIL") || E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("AIL"))) {
                            JSONArray extJsonArray = extractedData.optJSONArray("lines");
                            String aiProcVariables = queryParamObj.optString("ai_proc_variables");
                            // apiKeyParams.get(0) throws if no key was returned, which ends in the
                            // catch.
                            String queryString = invoiceReader.pineConeVLookup(extJsonArray, procMethods[2], apiKeyParams.get(0), null, aiProcVariables, userInfo);
                            procTrailObj.put(procMethods[2], docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), queryString, ""));
                        }
                        BaseLogger.log("3", null, null, "BulkDocExtraction procMethods at 1 [" + procMethods[1] + "]");
                        if (procMethods.length > 2 && (E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("IL") || E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("AIL")))
                        {
                            ItemLookUp itemLookup = new ItemLookUp();
                            extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo, queryParamObj);
                            procTrailObj.put(procMethods[2], docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
                        }
                        // A final UC step records the data as it stands after the lookups.
                        if ("UC".equalsIgnoreCase(procMethods[procMethods.length - 1])) {
                            procTrailObj.put(procMethods[procMethods.length - 1], docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
                        }
                    } else {
                        // Without an AI second step the result is used as it is; getJSONObject
                        // throws if the result is absent.
                        extractedData = responseObj.getJSONObject("result");
                    }
                    String dataJsonStr = extractedData.toString();
                    // An ADW or ADR third step adds an itemCodeList to the data, stored in the
                    // trail under that literal key. A fourth step of IL then runs the item lookup
                    // on the enriched data.
                    if (procMethods.length > 2 && "ADW".equalsIgnoreCase(procMethods[2])) {
                        WitAIEngine aiEngine = new WitAIEngine();
                        String result = aiEngine.getItemCodeList(dataJsonStr, null);
                        currentReqParamTrail = aiEngine.getProcTrailObj().optString("REQUEST_PARAM");
                        procTrailObj.put("ADW", docProcTrail.setProcTrailJSON(procApiName, aiEngine.getProcTrailObj().optString("RESPONSE_DATA"), currentReqParamTrail, ""));
                        JSONObject jsonItemCodes = new JSONObject(result);
                        // The ADW reply nests the list two levels deep, under result and then
                        // itemCodeList.
                        jsonItemCodes = jsonItemCodes.getJSONObject("result");
                        jsonItemCodes = jsonItemCodes.getJSONObject("itemCodeList");
                        extractedData.put("itemCodeList", jsonItemCodes);
                        if (procMethods.length > 3 && "IL".equalsIgnoreCase(procMethods[3])) {
                            ItemLookUp itemLookup = new ItemLookUp();
                            extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo, queryParamObj);
                            procTrailObj.put(procMethods[3], docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
                            if ("UC".equalsIgnoreCase(procMethods[procMethods.length - 1])) {
                                procTrailObj.put(procMethods[procMethods.length - 1], docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
                            }
                        }
                    } else if (procMethods.length > 2 && "ADR".equalsIgnoreCase(procMethods[2])) {
                        RasaAIEngine aiEngine = new RasaAIEngine();
                        String result = aiEngine.getItemCodeList(dataJsonStr, userInfo);
                        currentReqParamTrail = aiEngine.getProcTrailObj().optString("REQUEST_PARAM");
                        procTrailObj.put("ADR", docProcTrail.setProcTrailJSON(procApiName, aiEngine.getProcTrailObj().optString("RESPONSE_DATA"), currentReqParamTrail, ""));
                        // The whole ADR reply becomes itemCodeList, unlike the ADW path.
                        JSONObject jsonItemCodes = new JSONObject(result);
                        extractedData.put("itemCodeList", jsonItemCodes);
                        if (procMethods.length > 3 && "IL".equalsIgnoreCase(procMethods[3])) {
                            ItemLookUp itemLookup = new ItemLookUp();
                            extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo, queryParamObj);
                            procTrailObj.put(procMethods[3], docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
                            if ("UC".equalsIgnoreCase(procMethods[procMethods.length - 1])) {
                                procTrailObj.put(procMethods[procMethods.length - 1], docProcTrail.setProcTrailJSON(procApiName, extractedData.toString(), currentReqParamTrail, ""));
                            }
                        }

                    }
                    // Reached only when every step above completed without throwing.
                    procStatus = "C";
                } else {
                    // jsonObject is non-empty only after a request-limit error. After an extractor
                    // failure it is empty, so errMessage stays empty and respString holds the raw
                    // reply.
                    errMessage = jsonObject.optString("error");
                    if ("".equalsIgnoreCase(errMessage)) {
                        JSONObject rootObj = jsonObject.optJSONObject("Root");
                        if (rootObj != null) {
                            JSONArray errorsArray = rootObj.optJSONArray("Errors");
                            if (errorsArray != null) {
                                // A Root.Errors[0].error.description replaces respString and moves
                                // the failure to the second step.
                                JSONObject errorObj = (errorsArray.optJSONObject(0) != null) ? errorsArray.optJSONObject(0).optJSONObject("error") : null;
                                if (errorObj != null) {
                                    respString = errorObj.optString("description");
                                    currentProcMtd = procMethods.length > 1 ? procMethods[1] : currentProcMtd;
                                }
                            }
                        }
                    }
                    // A first-step entry keeps its text beside the error; entries for later steps
                    // get an empty response.
                    if (checkNull(procMethods[0]).equalsIgnoreCase(checkNull(currentProcMtd))) {
                        procTrailObj.put(currentProcMtd, docProcTrail.setProcTrailJSON(procApiName, ocrData, currentReqParamTrail, respString));
                    } else {
                        procTrailObj.put(currentProcMtd, docProcTrail.setProcTrailJSON(procApiName, "", currentReqParamTrail, respString));
                    }
                    procStatus = "E";
                    BaseLogger.log("3", null, "Documenthandlrservlet()", "Error occurred while extracting data [" + jsonObject.toString() + "]");
                }

            }
        }
        catch (Exception e)
        {
            // Exceptions from any stage land here, and the full stack trace is stored as the error
            // of whichever step was current.
            procStatus = "E";
            if (checkNull(procMethods[0]).equalsIgnoreCase(checkNull(currentProcMtd))) {
                procTrailObj.put(currentProcMtd, docProcTrail.setProcTrailJSON(procApiName, ocrData, currentReqParamTrail, e12GenericUtility.writePrintStacktrace(e)));
            } else {
                procTrailObj.put(currentProcMtd, docProcTrail.setProcTrailJSON(procApiName, "", currentReqParamTrail, e12GenericUtility.writePrintStacktrace(e)));
            }
            // This message is replaced by the INVEXTRACT error JSON, which also becomes errMessage
            // and therefore the stored extracted data.
            if ("Invalid Extraction".equalsIgnoreCase(e.getMessage())) {
                errMessage = e12GenericUtility.getErrorJson("", "INVEXTRACT", userInfo.getLoginCode());
                procTrailObj.put(currentProcMtd, docProcTrail.setProcTrailJSON(procApiName, "", currentReqParamTrail, errMessage));
            }
            BaseLogger.log("0", null, null, "Exception :1: BulkDocExtraction[refreshDocument]] [" + e.getMessage() + "]");
        }
        try {
            try {
                // optJSONObject can return null, so an empty object is substituted before fields
                // are added.
                if (extractedData == null) {
                    extractedData = new JSONObject();
                }
                // Skipped when the overview never parsed, which leaves a bad overview unchanged.
                // Otherwise entity fields are copied into the data and the overview is rewritten,
                // which saves any defaults filled in earlier.
                if (queryParamObj != null && queryParamObj.length() > 0) {
                    extractedData.put("ent_code", E12GenericUtility.checkNull(queryParamObj.optString("ent_code")));
                    extractedData.put("ent_name", E12GenericUtility.checkNull(queryParamObj.optString("ent_name")));
                    // order_type is filled from the entity's distribution channel only when an
                    // entity code exists and no order type is set.
                    if (!"".equalsIgnoreCase(queryParamObj.optString("ent_code")) && "".equalsIgnoreCase(checkNull(queryParamObj.optString("order_type")))) {
                        String ordType = docTypeProcDAO.getDistChannel(queryParamObj.optString("ent_code"), userInfo);
                        queryParamObj.put("order_type", ordType);
                    }
                    overviewData = new JSONObject();
                    overviewData.put("doc_type", E12GenericUtility.checkNull(queryParamObj.optString("doc_type")));
                    overviewData.put("ent_type", E12GenericUtility.checkNull(queryParamObj.optString("ent_type")));
                    overviewData.put("ent_code", E12GenericUtility.checkNull(queryParamObj.optString("ent_code")));
                    overviewData.put("ent_name", E12GenericUtility.checkNull(queryParamObj.optString("ent_name")));
                    overviewData.put("order_type", E12GenericUtility.checkNull(queryParamObj.optString("order_type")));
                    overviewData.put("file_type", E12GenericUtility.checkNull(queryParamObj.optString("file_type")));
                    overviewData.put("proc_mtd", E12GenericUtility.checkNull(queryParamObj.optString("proc_mtd")));
                    overviewData.put("ai_proc_templ", E12GenericUtility.checkNull(queryParamObj.optString("ai_proc_templ")));
                    // ai_proc_variables now holds a JSONObject, so optString writes its JSON text
                    // back into the overview.
                    overviewData.put("ai_proc_variables", E12GenericUtility.checkNull(queryParamObj.optString("ai_proc_variables")));
                    String overviewDataStr = String.valueOf(overviewData);
                    docHandlerWrpEJB.updateOverviewData(docId, overviewDataStr, userInfo);
                }
                // An error message takes the place of the extracted data, so the stored value is
                // either the data JSON or the error text.
                if ("".equalsIgnoreCase(checkNull(errMessage))) {
                    extData = String.valueOf(extractedData);
                } else {
                    extData = errMessage;
                }
            } catch (Exception e) {
                // Makes the same choice as above, so a failure while rewriting the overview still
                // stores a value.
                extData = "".equalsIgnoreCase(checkNull(errMessage)) ? String.valueOf(extractedData) : errMessage;
                BaseLogger.log("0", null, null, "Exception :2: BulkDocExtraction[refreshDocument]] [" + e.getMessage() + "]");
            }
        }finally {
            try {
                // Trail, data and status are saved in that order inside one try; if an earlier
                // save throws, the later ones are skipped and the failure is only logged.
                docHandlerWrpEJB.saveDocProcessTrail(docId, procTrailObj.toString(), userInfo);
                docHandlerWrpEJB.updateExtractedData(docId, extData, userInfo);
                docHandlerWrpEJB.updateProcessStatus(docId, procStatus, userInfo);
            } catch (Exception e) {

                BaseLogger.log("0", null, null, "Exception :3: BulkDocExtraction[refreshDocument]] [" + e.getMessage() + "]");
            }
        }
        BaseLogger.log("3", null, null, "refreshDocument extractedData[" + extractedData + "]");
    }

    /**
     * Returns 0 when the PDF cannot be read, including on Errors, since Throwable is caught. The
     * caller opens and closes the stream.
     */
    private int getPDFNumberOfPages(InputStream pdfFileStream) {

        int noOfPages = 0;
        try {
            PdfReader pdfReader = new PdfReader(pdfFileStream);
            noOfPages = pdfReader.getNumberOfPages();
        }
        catch (IOException ex)
        {
            BaseLogger.log("0", null, null, "IOException in BulkDocExtraction :: getPDFNumberOfPages() : " + ex);
        }
        catch (Throwable throwable)
        {
            BaseLogger.log("0", null, null, "Exception or Error in BulkDocExtraction :: getPDFNumberOfPages() : " + throwable);

            BaseLogger.log("0", null, null, "The PDF file may be password protected or locked from copying, printing and modifying etc."
                            + "\nFor error detailing, refer below stack trace");
            // The trace is logged as one text block.
            String stackTrace = buildStackTrace(throwable);
            BaseLogger.log("0", null, null,stackTrace);
        }
        BaseLogger.log("2", null, null, "BulkDocExtraction :: getPDFPageCount() : noOfPages [" + noOfPages + "]");

        return noOfPages;
    }

    /**
     * Produces the simple class name and message, then one tab-indented line per stack frame;
     * causes are not followed.
     */
    private String buildStackTrace(Throwable ex)
    {
        StringBuilder sb = new StringBuilder();

        StackTraceElement[] elements = ex.getStackTrace();

        sb.append(String.format("%s : %s\n", ex.getClass().getSimpleName(), ex.getMessage()));

        for (StackTraceElement element : elements)
        {
            sb.append(String.format("\tat %s\n", element.toString()));
        }

        return sb.toString();
    }

    /**
     * Null or the word null in any letter case becomes empty, and other values are trimmed. The
     * test runs before trimming, so a padded null such as ' null ' comes back as the text null.
     */
    private String checkNull(String input)
    {
        if(input == null || "null".equalsIgnoreCase(input))
        {
            input = "";
        }
        return input.trim();
    }
}
