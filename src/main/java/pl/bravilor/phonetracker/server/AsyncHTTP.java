/*
 * Runs one HTTP request on an AsyncTask background thread and passes the response body and status
 * code to a listener on completion. The constructor decides the method: with form pairs the
 * request is a POST with those pairs URL-encoded as the body, and without them it is a GET. The
 * URL comes from the first argument to execute. Both request paths read the whole body line by
 * line into a string. The fields url, result and responseCode are written in the background and
 * read in onPostExecute. As an AsyncTask, each instance can be executed only once.
 */
package pl.bravilor.phonetracker.server;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncHTTP extends AsyncTask<String, Void, String> {

    List<NameValuePair> nameValuePairs = null;
    /**
     * Returned unchanged when the request or the read throws, so the listener receives "fail" in
     * that case.
     */
    String result = "fail";
    OnHttpGetCompletedListener listener = null;
    /**
     * Stays 0 if an exception happens before the status line is read.
     */
    int responseCode;
    String url;

    public AsyncHTTP(OnHttpGetCompletedListener listener){
        this.listener=listener;
    }

    public AsyncHTTP(OnHttpGetCompletedListener listener, List<NameValuePair> nameValuePairs){
        this.listener=listener;
        this.nameValuePairs = nameValuePairs;
    }

    @Override
    protected String doInBackground(String...params){
        // Only the first argument is used. Calling execute() with no arguments throws here.
        url = params[0];
        if(nameValuePairs==null)
            return HTTPGet();
        else
            return HTTPPost();
    }

    final String HTTPGet(){
        BufferedReader in = null;
        try{
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);

            responseCode = response.getStatusLine().getStatusCode();
            Log.d("Network", "Response code:" + responseCode);

            in = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            // Each line gets the platform line separator appended. So a body "a\nb" becomes
            // "a"+NL+"b"+NL, with a trailing separator even if the server sent none.
            while((line = in.readLine())!= null){
                sb.append(line + NL);
            }
            in.close();
            result = sb.toString();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(in!=null){
                try{
                    in.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    final String HTTPPost(){
        BufferedReader in = null;
        try{
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            if(nameValuePairs==null){
                return "Empty post data";
            }
            // Form-encodes the pairs. For example, a value containing '+' or '=' is sent
            // percent-escaped.
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(request);

            responseCode = response.getStatusLine().getStatusCode();
            Log.d("Network", "Response code:" + responseCode);

            in = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while((line = in.readLine())!= null){
                sb.append(line + NL);
            }
            in.close();

            result = sb.toString();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(in!=null){
                try{
                    in.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String page){
        Log.d("Network", "Async get completed.");
        listener.OnHttpGetCompleted(page, responseCode);

    }
}
