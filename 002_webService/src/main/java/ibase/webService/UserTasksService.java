/*
 * Serves a user's task list as JSON over GET with query parameters or POST with form parameters;
 * both routes pass REF_SER, REF_ID, the servlet request and the TOKEN_ID header to a fresh
 * UserTasksServiceUtility and return its string.
 */
package ibase.webService;

import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.webitm.utility.UserTasksServiceUtility;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Both methods share the subpath getUserTasks and are told apart only by HTTP method.
 */
@Path("/UserTasksService")
public class UserTasksService extends RestAPIService{
	
	/**
	 * REF_SER and REF_ID come from the query string and are null when absent.
	 */
	@GET
	@Path("/getUserTasks")
	@Produces("application/json")
	public Response getUserTasks(@QueryParam("REF_SER")String refser,
			@QueryParam("REF_ID") String refId,@Context HttpServletRequest request, @HeaderParam("TOKEN_ID") String tokenIDfromHeader) throws BaseException,Exception{
		BaseLogger.log("3", null, null, "getUserTasks Service Called");
		UserTasksServiceUtility userTasksServiceUtility = new UserTasksServiceUtility();
		String response = userTasksServiceUtility.getUserTasksService(refser,refId, request, tokenIDfromHeader);
		BaseLogger.log("3", null, null, "response value is :"+response);
		// Status is always 200; exceptions from the utility propagate instead of producing an
		// error response here.
		return Response.status(200).entity(response).build();
	}

	/**
	 * Same lookup as the GET route, but parameters come from a form-encoded body.
	 */
	@POST
	@Path("/getUserTasks")
	@Produces("application/json")
	public Response getUserTasksDetails(@FormParam("REF_SER")String refser, @FormParam("REF_ID") String refId,
			@Context HttpServletRequest request, @HeaderParam("TOKEN_ID") String tokenIDfromHeader) throws BaseException,Exception{
		BaseLogger.log("3", null, null, "getUserTasksDetails Service Called");
		UserTasksServiceUtility userTasksServiceUtility = new UserTasksServiceUtility();
		String response = userTasksServiceUtility.getUserTasksService(refser,refId, request, tokenIDfromHeader);
		BaseLogger.log("3", null, null, "response value  :"+response);
		return Response.status(200).entity(response).build();
	}



}
