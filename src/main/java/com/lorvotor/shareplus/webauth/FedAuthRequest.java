/*
 * Signs a SharePoint Online site in using claims. The stored account is sent as a user name and
 * password inside a SOAP token request to the token service. The text of the returned
 * BinarySecurityToken element is then posted to the site's sign-in form. Both posts go through the
 * HttpSession handed to execute, so the sign-in response lands in that session. The token must be
 * fetched before the sign-in post. Each instance fixes its target and token service address when
 * it is built.
 */
package com.lorvotor.shareplus.webauth;

import android.preference.PreferenceManager;

import com.lorvotor.crypto.ReferenceCodec;
import com.lorvotor.http.HttpRequestException;
import com.lorvotor.http.HttpSession;
import com.lorvotor.http.HttpUtils;
import com.lorvotor.shareplus.api.ErrorType;
import com.lorvotor.shareplus.field.ItemFields;
import com.lorvotor.shareplus.field.SiteSettings;
import com.lorvotor.shareplus.svclient.ServiceException;
import com.lorvotor.shareplus.svclient.request2.ExceptionMapper;
import com.lorvotor.shareplus.xmlparse.XmlPullUtil;
import com.lorvotor.utils.AppContextHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SharePoint Online claims sign-in: the user name and password are traded at the online security
 * token service for a token, and the token is posted to the site's sign-in page, which answers with
 * the FedAuth and rtFa cookies that the session keeps.
 */
public final class FedAuthRequest extends AuthRequest {

    /**
     * Default token service address, used when the "stsUrl" preference is absent.
     */
    private static final String STS_URL = "https://login.microsoftonline.com/extSTS.srf";

    private final URI target;
    /**
     * Read once in the constructor and used both as the POST address and as the a:To header value,
     * so the two always match for one instance.
     */
    private final String stsUrl;

    /**
     * The preference is read here, so a later change to "stsUrl" affects only instances built
     * after it.
     */
    public FedAuthRequest(ReferenceCodec encryptor, SiteSettings endpoint, URI target) {
        super(encryptor, endpoint);
        this.target = target;
        // The "stsUrl" setting points the sign-in at another token service; Microsoft's by default.
        this.stsUrl = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getInstance().getContext()).getString("stsUrl", STS_URL);
    }

    @Override
    void execute(HttpSession session) throws ServiceException {
        // The account's kind is passed as the user name and its decoded author as the password.
        ItemFields account = getEndpoint().getAccount();
        String token = requestToken(session, account.getKind(), getEncryptor().decode(account.getAuthor()));
        // A token response without a BinarySecurityToken element gives null. The sign-in page is
        // then never contacted and the failure surfaces as UNAUTHORIZED.
        if (token == null) {
            throw new ServiceException(ErrorType.UNAUTHORIZED, "", true, true, getEndpoint());
        }
        HttpPost signIn = new HttpPost(target.resolve("/_forms/default.aspx?wa=wsignin1.0"));
        // The raw token text is the whole form body; it is not URL-encoded here.
        signIn.setEntity(HttpUtils.createStringEntity(token));
        signIn.setHeader("Content-Type", "application/x-www-form-urlencoded");
        // The sign-in body is discarded; only the response's effect on the session matters.
        consumeResponse(post(session, signIn));
    }

    /**
     * Posts the token request, then pulls the parser forward to the first BinarySecurityToken
     * start tag and returns its text, or null if there is no such tag.
     */
    private String requestToken(HttpSession session, String user, String password) throws ServiceException {
        HttpPost post = new HttpPost(stsUrl);
        post.setEntity(HttpUtils.createStringEntity(buildTokenRequest(user, password)));
        post.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
        HttpResponse response = post(session, post);
        // Read and parse failures become ServiceException through ExceptionMapper. The finally
        // block consumes the response on every path, including a normal return.
        try {
            InputStream body = response.getEntity().getContent();
            XmlPullParser parser = XmlPullUtil.newParser(body);
            return XmlPullUtil.seekStartTag(parser, "wsse:BinarySecurityToken") ? XmlPullUtil.nextText(parser) : null;
        } catch (IOException e) {
            throw ExceptionMapper.fromIOException(e);
        } catch (XmlPullParserException e) {
            throw ExceptionMapper.fromException(e);
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Both the token post and the sign-in post run through here, so an HttpRequestException
     * reaches callers only as a ServiceException.
     */
    private HttpResponse post(HttpSession session, HttpPost post) throws ServiceException {
        setRequest(post);
        try {
            return session.execute(post);
        } catch (HttpRequestException e) {
            throw ExceptionMapper.fromHttpRequest(e);
        }
    }

    /**
     * The user, password and target are escaped with escapeXml10 so markup characters cannot break
     * the envelope. For example, the password a<b&c is sent as a&lt;b&amp;c. The request asks for
     * a SAML 1.0 assertion with no proof key.
     */
    private String buildTokenRequest(String user, String password) {
        return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://www.w3.org/2005/08/addressing\""
                + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
                + "<s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
                + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">" + stsUrl + "</a:To>"
                + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<o:UsernameToken><o:Username>" + StringEscapeUtils.escapeXml10(user) + "</o:Username>"
                + "<o:Password>" + StringEscapeUtils.escapeXml10(password) + "</o:Password></o:UsernameToken>"
                + "</o:Security></s:Header>"
                + "<s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
                + "<a:EndpointReference><a:Address>" + StringEscapeUtils.escapeXml10(target.toString()) + "</a:Address></a:EndpointReference>"
                + "</wsp:AppliesTo>"
                + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
                + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
                + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType>"
                + "</t:RequestSecurityToken></s:Body></s:Envelope>";
    }
}
