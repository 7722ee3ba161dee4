/*
 * Builds XML requests for the tracking server, encrypts them, and sends them through AsyncHTTP. It
 * also turns encrypted replies back into plain text. Each public operation method makes a new
 * document with a request root and appends one operation element from the matching create…Element
 * helper. It then serializes the document and passes the text to sendPostRequestToServer. Both
 * send methods check MyConstants for network availability first. Replies reach the caller's
 * listener, and decryptResponse reverses the Base64 and encryption steps on a reply string.
 */
package pl.bravilor.phonetracker.server;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.bravilor.phonetracker.crypto.Base64Utils;
import pl.bravilor.phonetracker.crypto.Encryption;
import pl.bravilor.phonetracker.database.FriendRequests;
import pl.bravilor.phonetracker.database.Friends;
import pl.bravilor.phonetracker.tmp.MyConstants;

public class networkCommunication {


    // The backend's address; the system property phonetracker.server points it elsewhere.
    private static final String SERVER_URL = System.getProperty("phonetracker.server", "http://backend.example/operation.jsp");

    /**
     * Unlike the other operation methods, this one builds its operation element inline and carries
     * only the given ID, not the stored user ID.
     */
    public static void getShortID(String UUID, OnHttpGetCompletedListener listener) {
        Document xmlDoc = createXMLDocument();
        Element request = xmlDoc.createElement("request");
        xmlDoc.appendChild(request);

        Element operation = xmlDoc.createElement("operation");
        operation.setAttribute("type", "getShortID");
        operation.setAttribute("ID", UUID);

        request.appendChild(operation);
        String xmlDocContent = getXMLDocumentContent(xmlDoc);
        sendPostRequestToServer(xmlDocContent, listener);
    }

    public static void updateLocation(Context ctx, Location loc, OnHttpGetCompletedListener listener) {
        Document xmlDoc = createXMLDocument();
        Element request = xmlDoc.createElement("request");
        xmlDoc.appendChild(request);

        Element operation = createUpdateLocationOperationElement(ctx, loc, xmlDoc);
        request.appendChild(operation);
        String xmlDocContent = getXMLDocumentContent(xmlDoc);
        sendPostRequestToServer(xmlDocContent, listener);
    }

    public static void addNewFriend(Context ctx, Friends friend, OnHttpGetCompletedListener listener) {
        Document xmlDoc = createXMLDocument();
        Element request = xmlDoc.createElement("request");
        xmlDoc.appendChild(request);

        Element operation = createAddNewFriendOperationElement(ctx, friend, xmlDoc);
        request.appendChild(operation);
        String xmlDocContent = getXMLDocumentContent(xmlDoc);
        sendPostRequestToServer(xmlDocContent, listener);
    }


    public static void getFriendLocation(Context ctx, Friends friend, OnHttpGetCompletedListener listener) {
        Document xmlDoc = createXMLDocument();
        Element request = xmlDoc.createElement("request");
        xmlDoc.appendChild(request);

        Element operation = createGetFriendLocationOperationElement(ctx, friend, xmlDoc);
        request.appendChild(operation);
        String xmlDocContent = getXMLDocumentContent(xmlDoc);
        sendPostRequestToServer(xmlDocContent, listener);
    }

    public static void getPersonPosition(Context ctx, String personID, OnHttpGetCompletedListener listener) {
        Document xmlDoc = createXMLDocument();
        Element request = xmlDoc.createElement("request");
        xmlDoc.appendChild(request);

        Element operation = createGetPersonPositionOperationElement(ctx, personID, xmlDoc);
        request.appendChild(operation);
        String xmlDocContent = getXMLDocumentContent(xmlDoc);
        sendPostRequestToServer(xmlDocContent, listener);


    }

    public static void sendLogMessageToServer(Context ctx, String messageType , String message, OnHttpGetCompletedListener listener) {
        Document xmlDoc = createXMLDocument();
        Element request = xmlDoc.createElement("request");
        xmlDoc.appendChild(request);

        Element operation = createLogMessageOperationElement(ctx, message, messageType, xmlDoc);
        request.appendChild(operation);
        String xmlDocContent = getXMLDocumentContent(xmlDoc);
        sendPostRequestToServer(xmlDocContent, listener);
    }


/**
 * Sends the message as a GET with the encrypted text in the query string. When the network flag is
 * false, the listener is called at once, on the caller's thread, with "Not Found" and 404, and
 * nothing is sent.
 */
public static void sendGetRequestToServer (String mesage, OnHttpGetCompletedListener listener) {
    MyConstants.logMessage("Constants", "MyConstants.getIS_NETWORK_AVAILABLE(): " + Boolean.toString(MyConstants.getIS_NETWORK_AVAILABLE()), true);
    if (MyConstants.getIS_NETWORK_AVAILABLE() == false) {
        MyConstants.logMessage("Network", "[sendRequestToServer]Network is not available.", true);
        listener.OnHttpGetCompleted("Not Found", 404);
    } else {
        try {

            Encryption e = new Encryption();
            // getBytes() uses the platform default charset, while decryptResponse decodes replies
            // as UTF-8.
            byte[] encrypted = e.encrypt(mesage.getBytes());
            String base64EncryptedString = Base64Utils.encodeBytes(encrypted);

            Log.d("crypto:", "Unencrypted:" + mesage + ";base64Encrypted:" + base64EncryptedString);

            // URL-encoding is needed because Base64 text can contain '+', '/' and '='. For
            // example, "a+b=" becomes "a%2Bb%3D".
            URL url = new URL(SERVER_URL + "?arg=" + URLEncoder.encode(base64EncryptedString));
            Log.d("URL: ", url.toString());
            AsyncHTTP async = new AsyncHTTP(listener);
            async.execute(url.toString());
        } catch (Exception e) {
        }
    }

}
    /**
     * Same checks and encryption as the GET variant. The Base64 text goes in a single form field
     * named "arg", and AsyncHTTP URL-encodes it as the POST body. On failure after the network
     * check the listener is not called.
     */
    public static void sendPostRequestToServer (String mesage, OnHttpGetCompletedListener listener) {
        MyConstants.logMessage("Constants", "MyConstants.getIS_NETWORK_AVAILABLE(): " + Boolean.toString(MyConstants.getIS_NETWORK_AVAILABLE()), true);
        if (MyConstants.getIS_NETWORK_AVAILABLE() == false) {
            MyConstants.logMessage("Network", "[sendRequestToServer]Network is not available.", true);
            listener.OnHttpGetCompleted("Not Found", 404);
        } else {
            try {

                Encryption e = new Encryption();
                byte[] encrypted = e.encrypt(mesage.getBytes());
                String base64EncryptedString = Base64Utils.encodeBytes(encrypted);

                Log.d("crypto:", "Unencrypted:" + mesage + ";base64Encrypted:" + base64EncryptedString);

                URL url= new URL(SERVER_URL);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("arg", base64EncryptedString));
                Log.d("URL: ", url.toString());
                AsyncHTTP async = new AsyncHTTP(listener, nameValuePairs);
                async.execute(url.toString());
            } catch (Exception e) {
            }
        }

    }
    /**
     * Turns a reply back into plain text. It URL-decodes the string, restores '+' signs,
     * Base64-decodes it, decrypts it, and reads the bytes as UTF-8. Any failure in decoding or
     * decrypting is logged and makes the method return null.
     */
    public static String decryptResponse (String result){
        Log.d("Network", "Result:" + result);

        // For example, "ab%2Bc d" decodes to "ab+c d", and the next step turns it into "ab+c+d".
        result = URLDecoder.decode(result);
        // URL decoding turns '+' of the Base64 text into spaces; restore them
        result = result.replace(' ', '+');
        Log.d("Network", "Decoded:" + result);
        String decrypted = null;
        try {
            Encryption e = new Encryption();
            decrypted = new String(e.decrypt(Base64Utils.decodeBytes(result)), "UTF-8");
        } catch (Exception ex) {
            Log.d("Exception", ex.toString());
        }

        Log.d("Network", "Decrypted:" + decrypted);
        result = decrypted;
        if(decrypted==null) {
            Log.d("Network", "decrypted==null");
            result = null;
        }
        return result;
    }





    /**
     * Returns an empty DOM document that the operation methods fill with a request root.
     */
    public static Document createXMLDocument() {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document document = documentBuilder.newDocument();
        return document;
    }

    /**
     * Parses XML text into a DOM document. It returns null when the text is not well-formed or
     * cannot be read, so callers must check for null.
     */
    public static Document createXMLDocument(String docContent) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // keep external entities out of parsed server content
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Document document = null;
        try {
            document = documentBuilder.parse(new InputSource(new StringReader(docContent)));
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Serializes the document with the default identity transformer and logs the resulting text
     * through MyConstants before returning it.
     */
    public static String getXMLDocumentContent(Document document) {
        Transformer transformer = null;
        try {
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        }
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        try {
            transformer.transform(new DOMSource(document), result);
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        MyConstants.logMessage("XML", writer.toString(), false);
        return writer.toString();
    }


    /**
     * Builds an updateLocation operation from a fix. Latitude, longitude, altitude, speed and
     * accuracy are written with Double/Float.toString, for example 1.5 becomes "1.5".
     */
    public static Element createUpdateLocationOperationElement(Context ctx, Location loc, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "updateLocation");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("lat", Double.toString(loc.getLatitude()));
        operation.setAttribute("lng", Double.toString(loc.getLongitude()));
        operation.setAttribute("alt", Double.toString(loc.getAltitude()));
        operation.setAttribute("speed", Float.toString(loc.getSpeed()));
        // gpsFix is "true" only when the fix came from the GPS provider; network or other
        // providers give "false".
        if (loc.getProvider().equals(android.location.LocationManager.GPS_PROVIDER))
            operation.setAttribute("gpsFix", "true");
        else
            operation.setAttribute("gpsFix", "false");
        // The fix time is written in GMT. For example, a fix time of 0 ms gives
        // "1970-01-01_00:00:00", and 3 661 000 ms gives "1970-01-01_01:01:01".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String curentDateAndTime = sdf.format(loc.getTime());
        operation.setAttribute("gpsTime", curentDateAndTime);
        operation.setAttribute("gpsAccuracy", Float.toString(loc.getAccuracy()));
        return operation;
    }

    /**
     * Carries both sides of the friendship: the local user's ID and name, and the friend's key and
     * name as given.
     */
    public static Element createAddNewFriendOperationElement(Context ctx, Friends friend, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "addNewFriend");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("userName", MyConstants.getUserName(ctx));
        operation.setAttribute("friendID", friend.getFriendKey());
        operation.setAttribute("friendName", friend.getFriendName());
        return operation;
    }


    /**
     * Asks for a friend's location, naming the friend by key and name next to the local user's ID.
     */
    public static Element createGetFriendLocationOperationElement(Context ctx, Friends friend, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "getFriendLocation");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("friendID", friend.getFriendKey());
        operation.setAttribute("friendName", friend.getFriendName());
        return operation;
    }

    /**
     * Asks for the position of an arbitrary person ID, given as a plain string instead of a
     * Friends record.
     */
    public static Element createGetPersonPositionOperationElement(Context ctx, String personID, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "getPosition");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("personID", personID);
        return operation;

    }

    /**
     * Reports the status of a friend request. A missing friend name is sent as an empty string.
     */
    public static Element createFriendConfirmationOperationElement(Context ctx, FriendRequests friend, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "friendConfirmation");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("friendID", friend.getFriendKey());
        operation.setAttribute("friendName", friend.getFriendName() != null ? friend.getFriendName() : "");
        operation.setAttribute("friendStatus", friend.getFriendStatus());
        return operation;
    }

    /**
     * Same attribute set as the confirmation element, but built from a Friends record with
     * operation type friendStatusRequest.
     */
    public static Element createFriendStatusRequestOperationElement(Context ctx, Friends friend, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "friendStatusRequest");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("friendID", friend.getFriendKey());
        operation.setAttribute("friendName", friend.getFriendName() != null ? friend.getFriendName() : "");
        operation.setAttribute("friendStatus", friend.getFriendStatus());
        return operation;
    }

    /**
     * Same attributes as the status request, with operation type deleteFriend.
     */
    public static Element createDeleteFriendOperationElement(Context ctx, Friends friend, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "deleteFriend");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("friendID", friend.getFriendKey());
        operation.setAttribute("friendName", friend.getFriendName() != null ? friend.getFriendName() : "");
        operation.setAttribute("friendStatus", friend.getFriendStatus());
        return operation;
    }

    /**
     * Wraps a log line and its type in an operation tagged with the local user's ID, for
     * sendLogMessageToServer.
     */
    public static Element createLogMessageOperationElement(Context ctx, String message, String messageType, Document document) {
        Element operation = document.createElement("operation");
        operation.setAttribute("type", "LogMessage");
        operation.setAttribute("userID", MyConstants.id(ctx));
        operation.setAttribute("messageType", messageType);
        operation.setAttribute("message", message);
        return operation;
    }
}
