package ibase.utility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import ibase.bean.ExtAuthApplicationBean;
import ibase.bean.ExtAuthRespBean;

/**
 * JWTs for external applications, signed HS256 with the application's shared key. Their claims are
 * named as the UserInfoBean properties (loginCode, enterprise, loginEmailId, userName), with
 * sessionId and appId. JWT_VALIDITY_MINS and SHORT_JWT_VALIDITY_MINS set how long they last.
 */
public class CryptographyUtil
{
	public static String createBase64EncodedJWT(ExtAuthApplicationBean applicationBean, ExtAuthRespBean userBean, String subject)
	{
		HashMap<String, String> claims = new HashMap<String, String>();
		claims.put("loginCode", userBean.getLoginCode());
		claims.put("sessionId", userBean.getSessionId());
		claims.put("enterprise", userBean.getEnterprise());
		claims.put("loginEmailId", userBean.getLoginEmailId());
		claims.put("userName", userBean.getUserName());
		claims.put("appId", applicationBean.getAppId());
		return sign(claims, applicationBean.getSharedKey(), "JWT_VALIDITY_MINS");
	}

	/**
	 * The string claims of a token, without checking its signature; empty when it is no JWT.
	 */
	public static HashMap<String, String> getJWTClaims(String jwt)
	{
		// Decoding does not check the signature or expiry.
		HashMap<String, String> claims = new HashMap<String, String>();
		try
		{
			for (Map.Entry<String, Claim> claim : JWT.decode(jwt).getClaims().entrySet())
			{
				// Non-string claims such as iat and exp give null from asString and are left out,
				// so sign can set fresh ones.
				if (claim.getValue().asString() != null)
				{
					claims.put(claim.getKey(), claim.getValue().asString());
				}
			}
		}
		catch (Exception e)
		{
			BaseLogger.log("0", null, null, "CryptographyUtil.getJWTClaims() : " + e.getMessage());
		}
		return claims;
	}

	/**
	 * The claims of a token whose signature and expiry hold.
	 */
	public static HashMap<String, String> parseBase64EncodedJWTToken(String jwt, String sharedKey)
	{
		// verify throws an unchecked JWTVerificationException on a bad signature or an expired
		// token, so claims come back only after it passes.
		verify(jwt, sharedKey);
		return getJWTClaims(jwt);
	}

	/**
	 * Returns "expired", "invalid" or "userCode~sessionId".
	 */
	public static String parseBase64EncodedJWT(String jwt, String sharedKey)
	{
		try
		{
			DecodedJWT decodedJWT = verify(jwt, sharedKey);
			// A missing claim is empty on its side of "~", e.g. "U1~".
			return E12GenericUtility.checkNull(decodedJWT.getClaim("loginCode").asString()) + "~" + E12GenericUtility.checkNull(decodedJWT.getClaim("sessionId").asString());
		}
		catch (TokenExpiredException e)
		{
			return "expired";
		}
		catch (Exception e)
		{
			// This also covers a malformed token and a null key, since HMAC256 refuses a null
			// secret.
			return "invalid";
		}
	}

	/**
	 * A new token with the same claims that lasts SHORT_JWT_VALIDITY_MINS, or "expired" / "invalid".
	 */
	public static String getShortLivedJWTToken(String jwt, String sharedKey)
	{
		String status = parseBase64EncodedJWT(jwt, sharedKey);
		if ("expired".equals(status) || "invalid".equals(status))
		{
			return status;
		}
		// The new token carries every string claim of the old one, with new iat and exp.
		return sign(getJWTClaims(jwt), sharedKey, "SHORT_JWT_VALIDITY_MINS");
	}

	private static DecodedJWT verify(String jwt, String sharedKey) throws JWTVerificationException
	{
		return JWT.require(Algorithm.HMAC256(sharedKey)).build().verify(jwt);
	}

	private static String sign(HashMap<String, String> claims, String sharedKey, String validitySetting)
	{
		// The setting is in minutes, e.g. 30 gives 1 800 000 ms. It must be numeric, or parseLong
		// throws.
		long validityMillis = Long.parseLong(CommonConstants.getSetting(validitySetting)) * 60 * 1000;
		JWTCreator.Builder builder = JWT.create().withIssuedAt(new Date()).withExpiresAt(new Date(System.currentTimeMillis() + validityMillis));
		for (Map.Entry<String, String> claim : claims.entrySet())
		{
			builder.withClaim(claim.getKey(), claim.getValue());
		}
		return builder.sign(Algorithm.HMAC256(sharedKey));
	}
}
