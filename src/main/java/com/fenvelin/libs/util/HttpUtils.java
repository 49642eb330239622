/*
 * HTTP helpers for text GET and POST, multipart upload, and downloads to memory or to a file, all
 * built on HttpURLConnection. A single static CookieManager keeps session cookies for the process.
 * The "WithSession" and keep_session paths copy stored cookies into the request before it is sent
 * and store the response's Set-Cookie headers after connect. Failure handling differs by method:
 * the GET text methods rethrow, the POST, upload and download methods return null, the file
 * download returns a status code, and isExistingURL returns false. Bodies are always read whole
 * into memory and decoded as UTF-8.
 */
package com.fenvelin.libs.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtils {
    /**
     * Result codes returned by downloadFileWithErrorCode.
     */
    public static final int DOWNLOAD_FAILED = -1;
    public static final int DOWNLOAD_NOT_FOUND = 0;
    public static final int DOWNLOAD_OK = 1;

    /**
     * Holds cookies for every keep_session request in the process; the static block also installs
     * it as the JVM-wide default CookieHandler, replacing any earlier one.
     */
    static CookieManager cookieManager = new CookieManager();

    static{
        CookieHandler.setDefault( cookieManager );
    }

    public static String getStringFromURLPOSTWithSession(String url, Map<String, String> params){
        return getStringFromURLPOST(url,params,true);
    }

    public static String getStringFromURLWithSession(String url) throws Exception {
        return getStringFromURL(url,-1,true);
    }

    /**
     * Sends the stored cookies that match the connection's URL, joined by ";" with the last
     * separator removed.
     */
    private static void setCookiesIfNeeded(HttpURLConnection urlConnection){
        // Must run before the connection is opened, because request properties cannot be set
        // afterwards; a URL that does not convert to a URI sends no Cookie header. For two stored
        // cookies A and B the header is "A;B", built from their toString forms.
        List<HttpCookie> cookies;
        try {
            cookies = cookieManager.getCookieStore().get(urlConnection.getURL().toURI());
        } catch (URISyntaxException e) {
            return;
        }
        //if we have cookies
        if(cookies.size()>0){
            StringBuilder sb=new StringBuilder();
            for(HttpCookie cookie:cookies){
                sb.append(cookie);
                sb.append(";");
            }
            sb.deleteCharAt(sb.length()-1);
            String cookiesstring=sb.toString();
            urlConnection.setRequestProperty("Cookie", cookiesstring);
        }
    }

    /**
     * Only the first cookie that HttpCookie.parse returns for each header line is kept, and a
     * malformed line throws IllegalArgumentException to the caller. When the URL cannot become a
     * URI, the cookie is stored with a null URI.
     */
    private static void retrieveCookiesIfNeeded(HttpURLConnection urlConnection){
        List<String> cookiesHeader = urlConnection.getHeaderFields().get("Set-Cookie");
        URI uri;
        try {
            uri = urlConnection.getURL().toURI();
        } catch (URISyntaxException e) {
            uri = null;
        }
        if(cookiesHeader != null)
        {
            for (String cookie : cookiesHeader)
            {
                cookieManager.getCookieStore().add(uri,HttpCookie.parse(cookie).get(0));
            }
        }
    }

    /**
     * Any status below 400 counts as existing; every exception, such as a bad URL or no
     * connection, yields false.
     */
    public static boolean isExistingURL(String url){
        try {
            URL u = new URL(url);
            HttpURLConnection c;
            if(url.contains("https://")){
                HttpsURLConnection cnx=(HttpsURLConnection)u.openConnection();
                c=cnx;
            }
            else{
                HttpURLConnection cnx=(HttpURLConnection)u.openConnection();
                c=cnx;
            }
            c.setRequestMethod("GET");
            c.connect();
            return c.getResponseCode()<400;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getStringFromURL(String url) throws Exception {
        return getStringFromURL(url,-1);
    }

    public static String getStringFromURL(String url, int timeoutseconds) throws Exception {
        return getStringFromURL(url,timeoutseconds,false);
    }

    /**
     * A timeout of 0 or below keeps the connection defaults; otherwise it applies to both connect
     * and read, so 5 becomes 5000 ms each. A 204 response returns "" without reading the body. For
     * error statuses getInputStream throws, and that exception is printed and rethrown like any
     * other.
     */
    public static String getStringFromURL(String url, int timeoutseconds, boolean keep_session) throws Exception {

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if(timeoutseconds>0) {
                    int timeoutms=timeoutseconds*1000;
                    conn.setConnectTimeout(timeoutms);
                    conn.setReadTimeout(timeoutms);
                }
                if(keep_session){
                    setCookiesIfNeeded(conn);
                }
                conn.connect();
                if(keep_session){
                    retrieveCookiesIfNeeded(conn);
                }
                InputStream content = null;
                String s = null;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                    s = "";
                } else {
                    content = conn.getInputStream();
                    s = convertStreamToString(content);
                }
                return s;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
    }

    /**
     * Reads the whole body and closes the stream; any failure, including an error status, yields
     * null.
     */
    public static byte[] download(HttpURLConnection cnx){
        byte[] bs = null;
        try {
            InputStream is = cnx.getInputStream();
            bs = convertStreamToByteArray(is);
        } catch (Exception e) {
        }
        return bs;
    }

    public static byte[] download(String url) {
        return download(url,-1);
    }

    /**
     * With no timeout only a 10 s read timeout is set and the connect timeout keeps its default.
     * The body is read before the status is checked, and any status of 400 or more returns null
     * even if bytes were read. All exceptions also end in null.
     */
    public static byte[] download(String url, int timeoutseconds) {
        try {
            URL u = new URL(url);
            HttpURLConnection c;
            if(url.contains("https://")){
                HttpsURLConnection cnx=(HttpsURLConnection)u.openConnection();
                c=cnx;
            }
            else{
                HttpURLConnection cnx=(HttpURLConnection)u.openConnection();
                c=cnx;
            }
            // Requests to this host string carry a fixed User-Agent header.
            if(url.contains("gpp3-wxs.ign.fr")){
                c.setRequestProperty("User-Agent", "QUATADOR");
            }

            if(timeoutseconds<=0){
                c.setReadTimeout(10000);
            }
            else{
                int timeoutms=timeoutseconds*1000;
                c.setConnectTimeout(timeoutms);
                c.setReadTimeout(timeoutms);
            }
            c.connect();
            byte[] dat = download(c);
            if(c.getResponseCode()>=400){
                return null;
            }
            return dat;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean downloadFile(String url, String path){
        return downloadFile(url,path,false,false);
    }

    public static boolean downloadFile(String url, String path,boolean ignoreNotFound, boolean useCache){
        return downloadFileWithErrorCode(url,path,ignoreNotFound,useCache)==DOWNLOAD_OK;
    }

    /**
     * Status 403 or 404 returns DOWNLOAD_NOT_FOUND, or DOWNLOAD_OK without writing any file when
     * ignore_not_found is set. For other error statuses getInputStream throws, which yields
     * DOWNLOAD_FAILED.
     */
    public static int downloadFileWithErrorCode(String url, String path,boolean ignore_not_found, boolean use_caches){
        try {
            URL u = new URL(url);
            HttpURLConnection c;
            if(url.contains("https://")){
                HttpsURLConnection cnx=(HttpsURLConnection)u.openConnection();
                c=cnx;
            }
            else{
                HttpURLConnection cnx=(HttpURLConnection)u.openConnection();
                c=cnx;
            }
            if(use_caches){
                c.setUseCaches(true);
            }
            c.connect();
            int responsecode=c.getResponseCode();
            if(responsecode==404 || responsecode == 403){

                if(!ignore_not_found){
                    return DOWNLOAD_NOT_FOUND;
                }
            }
            if(responsecode==404 || responsecode == 403) {
                if (ignore_not_found) {
                    return DOWNLOAD_OK;
                }
            }
            InputStream in = c.getInputStream();
            // Creates the file at path, or overwrites it, and copies the body in 4 KB chunks.
            FileOutputStream fos = new FileOutputStream(path);
            int nb;
            byte[] buf=new byte[1024*4];
            while ((nb=in.read(buf))>0){
                fos.write(buf,0,nb);
            }
            fos.close();
            in.close();
            return DOWNLOAD_OK;
        } catch (IOException e) {
            return DOWNLOAD_FAILED;
        }
    }

    public static String uploadContent(byte[] data, String url, String filename){
        return uploadContent(data,url,filename,"file");
    }

    /**
     * Sends one multipart/form-data part that holds the raw bytes, under a fixed boundary. Only
     * the last path segment of filename is sent, via File.getName. Returns the response decoded as
     * UTF-8, or null after printing the trace on any failure.
     */
    public static String uploadContent(byte[] data, String url, String filename,String filepartname){
        try {
            // ------------------ CLIENT REQUEST

            // Open a HTTP connection to the URL
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary =  "*****";

            File file = new File(filename);
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();

            // Allow Outputs
            conn.setDoOutput(true);
            // Don't use a cached copy.
            conn.setUseCaches(false);

            // Use a post method.
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + boundary);

            // Opening the output stream already sends the request headers, so every header above
            // must be set before this line.
            DataOutputStream request = new DataOutputStream(
                    conn.getOutputStream());
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\""+filepartname+"\";filename=\""
                    + file.getName() + "\"" + crlf);
            request.writeBytes(crlf);

            request.write(data);

            request.writeBytes(crlf);
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            request.flush();
            request.close();

            conn.connect();

            InputStream in=conn.getInputStream();
            String s = convertStreamToString(in);

            return s;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public static String getStringFromURLPOST(String url, Map<String, String> params){
        return getStringFromURLPOST(url,params,false);

    }

    /**
     * Encodes the map as an x-www-form-urlencoded body through getQuery. Unlike the GET variants,
     * this returns null instead of throwing; a 204 response gives "".
     */
    public static String getStringFromURLPOST(String url, Map<String, String> params,boolean keep_session){

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            if(keep_session){
                setCookiesIfNeeded(conn);
            }
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(params));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            if(keep_session){
                retrieveCookiesIfNeeded(conn);
            }
            String s=null;
            InputStream content = null;
            if(conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT){
                s="";
            }
            else{
                content = conn.getInputStream();
                s = convertStreamToString(content);
            }

            return s;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The content type and user agent are sent as given, but the body is always encoded as UTF-8,
     * whatever charset content_type names.
     */
    public static String getStringFromURLPOST(String url, String content_to_post ,String content_type,String user_agent,boolean keep_session){

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", content_type);
            conn.setRequestProperty("User-Agent",user_agent);
            if(keep_session){
                setCookiesIfNeeded(conn);
            }
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(content_to_post);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();
            if(keep_session){
                retrieveCookiesIfNeeded(conn);
            }
            String s=null;
            InputStream content = null;
            if(conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT){
                s="";
            }
            else{
                content = conn.getInputStream();
                s = convertStreamToString(content);
            }

            return s;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Uses no timeout and turns every failure into null.
     */
    public static String getStringFromURLWithoutException(String url){
        String s = null;
        try {
            s = getStringFromURL(url, -1);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Reads until read returns 0 or less, then closes the stream it was given, so callers must not
     * reuse it.
     */
    public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        int nb;
        byte[] buf = new byte[1024 * 4];
        while ((nb = is.read(buf)) > 0) {
            bao.write(buf, 0, nb);
        }
        byte[] dat = bao.toByteArray();
        bao.close();
        is.close();
        return dat;
    }


    /**
     * Decodes only after the full read, so a multi-byte UTF-8 character split across two 4 KB
     * chunks still decodes correctly; the stream is closed as well.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        InputStream content = is;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        int nb;
        byte[] buf = new byte[1024 * 4];
        while ((nb = content.read(buf)) > 0) {
            bao.write(buf, 0, nb);
        }
        byte[] dat = bao.toByteArray();
        bao.close();
        is.close();
        return new String(dat, "UTF-8");
    }

    //Helper
    private static String getQuery(Map<String, String> params) throws UnsupportedEncodingException
{
    // Pairs follow the map's iteration order. For example {a="x y", b="é"} gives "a=x+y&b=%C3%A9".
    // A null key or value makes URLEncoder throw.
    StringBuilder result = new StringBuilder();
    boolean first = true;

    for (Map.Entry<String, String> entry : params.entrySet())
    {
        if (first)
            first = false;
        else
            result.append("&");

        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        result.append("=");
        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
    }

    return result.toString();
}
}
