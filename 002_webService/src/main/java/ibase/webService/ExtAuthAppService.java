/*
 * Exposes sign-in and file services for external applications as POST endpoints under
 * /ExtAuthAppService. Each method logs its call at level "3", creates a new
 * ExtAuthAppServiceUtility, passes it the bound form fields (and, for all but updateJWTToken, the
 * servlet request), and returns the result as the entity of a status 200 response. Because every
 * method answers 200, any failure the utility reports shows only in the body, while exceptions it
 * throws propagate to the JAX-RS runtime. No state is kept between calls, because each call builds
 * its own utility.
 */
package ibase.webService;

import ibase.utility.BaseLogger;
import ibase.webitm.utility.ExtAuthAppServiceUtility;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Sign-in of external applications: each method hands its form fields to ExtAuthAppServiceUtility
 * and answers its JSON with status 200.
 */
@Path("/ExtAuthAppService")
public class ExtAuthAppService extends RestAPIService {

	/**
	 * Binds the form fields USER, PASSWORD, IS_PWD_ENCRYPT, APP_ID and IS_ADMIN_USER, and hands
	 * over the raw request as well; the result is turned into text with toString.
	 */
	@POST
	@Path("/Login")
	@Produces("application/json")
	public Response Login(@FormParam("USER") String userCode, @FormParam("PASSWORD") String password,
			@FormParam("IS_PWD_ENCRYPT") String isPwdEncrypt, @FormParam("APP_ID") String appId,
			@FormParam("IS_ADMIN_USER") String isAdminUser, @Context HttpServletRequest request) throws Exception {
		BaseLogger.log("3", null, null, "Login Service Called");
		return Response.status(200).entity(new ExtAuthAppServiceUtility().Login(userCode, password, isPwdEncrypt, appId, isAdminUser, request).toString()).build();
	}

	/**
	 * Unlike the other methods, it takes no request, declares no checked exception, and passes the
	 * utility's result as the entity without calling toString.
	 */
	@POST
	@Path("/updateJWTToken")
	@Produces("application/json")
	public Response updateJWTToken(@FormParam("TOKEN_ID") String tokenId, @FormParam("APP_ID") String appId,
			@FormParam("USER") String userCode) {
		BaseLogger.log("3", null, null, "updateJWTToken Service Called");
		return Response.status(200).entity(new ExtAuthAppServiceUtility().updateJWTToken(tokenId, appId, userCode)).build();
	}

	/**
	 * Takes the JWT and APP_ID form fields plus the request.
	 */
	@POST
	@Path("/Logout")
	@Produces("application/json")
	public Response Logout(@FormParam("JWT") String jwt, @FormParam("APP_ID") String appId,
			@Context HttpServletRequest request) throws Exception {
		BaseLogger.log("3", null, null, "Logout Service Called");
		return Response.status(200).entity(new ExtAuthAppServiceUtility().Logout(jwt, appId, request).toString()).build();
	}

	/**
	 * Takes the same fields as Logout: JWT, APP_ID and the request.
	 */
	@POST
	@Path("/tokenExchange")
	@Produces("application/json")
	public Response tokenExchange(@FormParam("JWT") String jwt, @FormParam("APP_ID") String appId,
			@Context HttpServletRequest request) throws Exception {
		BaseLogger.log("3", null, null, "tokenExchange Service Called");
		return Response.status(200).entity(new ExtAuthAppServiceUtility().tokenExchange(jwt, appId, request).toString()).build();
	}

	/**
	 * The file content and its details arrive as plain form strings, next to the JWT and APP_ID.
	 */
	@POST
	@Path("/fileWrite")
	@Produces("application/json")
	public Response fileWrite(@FormParam("fileData") String fileData, @FormParam("fileDetails") String fileDetails,
			@FormParam("JWT") String jwt, @FormParam("APP_ID") String appId, @Context HttpServletRequest request) throws Exception {
		BaseLogger.log("3", null, null, "fileWrite Service Called");
		return Response.status(200).entity(new ExtAuthAppServiceUtility().fileWrite(fileData, fileDetails, jwt, appId, request).toString()).build();
	}

	/**
	 * No form fields are bound for this multipart request; the whole request is passed to the
	 * utility, which reads the parts from it.
	 */
	@POST
	@Path("/writeFileObject")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces("application/json")
	public Response writeFileObject(@Context HttpServletRequest request) throws Exception {
		BaseLogger.log("3", null, null, "writeFileObject Service Called");
		return Response.status(200).entity(new ExtAuthAppServiceUtility().writeFileObject(request).toString()).build();
	}
}
