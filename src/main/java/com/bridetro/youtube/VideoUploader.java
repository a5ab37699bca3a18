/*
 * Uploads one video file to YouTube on a background thread and reports progress to an
 * UploadListener. upload stores the path, title and description and starts a thread that executes
 * run. run reports IN_PROGRESS, logs in with ClientLogin using the username and password set
 * beforehand, and sends Atom metadata and the file as one multipart POST. It then parses the reply
 * for a watch URL and reports UPLOADED. A failed login reports NOT_AUTHORIZED, and each later
 * failure reports ERROR and ends the run.
 */
package com.bridetro.youtube;

import android.os.Bundle;

import com.bridetro.youtube.model.Category;
import com.bridetro.youtube.model.Incomplete;
import com.bridetro.youtube.model.MediaGroup;
import com.bridetro.youtube.model.VideoEntry;
import com.bridetro.youtube.feed.MediaUrlParser;
import com.bridetro.youtube.util.AppInfo;
import com.bridetro.youtube.util.Logger;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.googleapis.json.JsonCParser;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.MultipartRelatedContent;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.atom.AtomContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Simple YouTube uploader. */
public class VideoUploader implements Runnable {
  private static final String TAG = VideoUploader.class.getSimpleName();
  /**
   * Sent as the developer key header on every request built by createTransport.
   */
  private final String developerId;

  /** The email account to use for uploading. */
  private String username;

  /** The password to authenticate with. */
  private String password;

  /** The application name to pass into the user agent. */
  private String applicationName;

  /**
   * The thread started by the most recent upload call.
   */
  private Thread thread;

  /**
   * Set by upload and read by run for the title, description and file.
   */
  private UploadParams upload;

  /**
   * May be null; each report in run checks for it first.
   */
  private UploadListener listener;

  /**
   * Joined with commas into the video's keywords. It must not be null, since run iterates over it.
   */
  private String[] keywords;

  public VideoUploader(String[] keywords, AppInfo info, String developerId, String orgName) {
    this.keywords = keywords;
    // Example: orgName org, package a.b and version 1.0 give org-a.b-1.0. It is used both in the
    // transport headers and as the ClientLogin application name.
    this.applicationName = String.format("%s-%s-%s", orgName, info.getPackageName(), info.getVersionName());
    this.developerId = developerId;
  }

  /**
   * Creates a {@link com.google.api.client.googleapis.GoogleTransport} instance with the
   * application name, developer id and GData version headers preset.
   *
   */
  public HttpTransport createTransport() {
    HttpTransport transport = GoogleTransport.create();
    // The cast relies on GoogleTransport.create installing GoogleHeaders as the default headers.
    // gdataVersion 2 selects version 2 of the GData API for every request made through this
    // transport.
    GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
    headers.setApplicationName(applicationName);
    headers.setDeveloperId(developerId);
    headers.gdataVersion = "2";
    transport.addParser(new JsonCParser());
    return transport;
  }

  /**
   * Returns at once, and the outcome arrives only through the listener. Set the username, password
   * and listener before calling this.
   */
  public void upload(String path, String title, String description) {
    Logger.logVerboseFormat(TAG, "upload: %s", path);
    upload = new UploadParams(path, title, description);
    thread = new Thread(this, "YouTube upload thread");
    thread.start();
  }

  public void setListener(UploadListener listener) {
    this.listener = listener;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Example: separator "," and tokens a, b, c give "a,b,c". An empty array gives "", and a null
   * token is appended as "null".
   */
  private static String join(CharSequence separator, Object[] tokens) {
    StringBuilder result = new StringBuilder();
    boolean firstTime = true;
    for (Object token : tokens) {
      if (firstTime) {
        firstTime = false;
      } else {
        result.append(separator);
      }
      result.append(token);
    }
    return result.toString();
  }

  @Override
  public void run() {
    Logger.logVerbose(TAG, "run: started");
    if (listener != null) {
      listener.onStatus(UploadStatus.IN_PROGRESS, null);
    }
    HttpTransport transport = createTransport();
    ClientLogin authenticator = new ClientLogin();
    authenticator.applicationName = applicationName;
    // authTokenType youtube asks ClientLogin for a token for the YouTube service. Any IOException
    // here, including a refused login, reports NOT_AUTHORIZED.
    authenticator.authTokenType = "youtube";
    authenticator.username = username;
    authenticator.password = password;
    ClientLogin.Response response;
    try {
      response = authenticator.authenticate();
    } catch (IOException e) {
      Logger.logWarningWithThrowable(TAG, "run ", e);
      if (listener != null) {
        listener.onStatus(UploadStatus.NOT_AUTHORIZED, null);
      }
      return;
    }
    Logger.logVerbose(TAG, "run: Autorization passed");

    // Set the Auth header, which enables this client to perform user-specific actions in the
    // specified user's YouTube account.
    response.setAuthorizationHeader(transport);

    String keywords = join(",", this.keywords);
    // Create a new VideoEntry with the media group metadata.
    VideoEntry newEntry = new VideoEntry();
    newEntry.group = new MediaGroup();
    newEntry.group.title = upload.getTitle();
    newEntry.group.description = upload.getDescription();
    newEntry.group.incomplete = new Incomplete();
    Category category = new Category();
    category.text = "People";
    newEntry.group.category = category;
    newEntry.group.keywords = keywords;

    // Namespace dictionary used to serialize the Atom entry.
    XmlNamespaceDictionary dictionary = new XmlNamespaceDictionary();
    // The empty prefix makes Atom the default namespace; the media, gd and yt prefixes are used
    // when the entry is written out.
    dictionary.addNamespace("", "http://www.w3.org/2005/Atom");
    dictionary.addNamespace("media", "http://search.yahoo.com/mrss/");
    dictionary.addNamespace("gd", "http://schemas.google.com/g/2005");
    dictionary.addNamespace("yt", "http://gdata.youtube.com/schemas/2007");

    AtomContent atomContent = new AtomContent();
    atomContent.entry = newEntry;
    atomContent.namespaceDictionary = dictionary;

    try {
      // print the metadata portion of the MIME multipart payload, so that the request can
      // be reviewed
      atomContent.writeTo(System.out);
    } catch (IOException e) {
      Logger.logWarningWithThrowable(TAG, "run ", e);
      if (listener != null) {
        listener.onStatus(UploadStatus.ERROR, null);
      }
      return;
    }
    InputStreamContent mediaContent = new InputStreamContent();
    try {
      // A missing file reports ERROR before any upload request is sent. The content type is then
      // set to video/mp4 whatever the file holds.
      mediaContent.setFileInput(new File(upload.getFile().getAbsolutePath()));
    } catch (FileNotFoundException e) {
      Logger.logWarningWithThrowable(TAG, "run ", e);
      if (listener != null) {
        listener.onStatus(UploadStatus.ERROR, null);
      }
      return;
    }
    mediaContent.type = "video/mp4";

    MultipartRelatedContent content = new MultipartRelatedContent();
    // The parts go in this order, Atom metadata first and the video bytes second, within one
    // multipart/related body.
    content.parts.add(atomContent);
    content.parts.add(mediaContent);

    HttpRequest request = transport.buildPostRequest();
    // default stands for the user whose ClientLogin token is in the Authorization header.
    request.setUrl("https://uploads.gdata.youtube.com/feeds/api/users/default/uploads");

    // The Slug header carries the name of the uploaded file
    GoogleHeaders headers = (GoogleHeaders) request.headers;
    // Only the file name, not its directory, goes into the Slug header.
    headers.setSlugFromFileName(upload.getFile().getName());

    // set the MIME multipart as the HTTP request content
    request.content = content;

    // Send the multipart request to the upload service.
    HttpResponse httpResponse;
    try {
      // HttpResponseException covers an error status from the server. It and any other I/O failure
      // both report ERROR and end the run.
      httpResponse = request.execute();
    } catch (HttpResponseException e) {
      Logger.logWarningWithThrowable(TAG, "run ", e);
      if (listener != null) {
        listener.onStatus(UploadStatus.ERROR, null);
      }
      return;
    } catch (IOException e) {
      Logger.logWarningWithThrowable(TAG, "run ", e);
      if (listener != null) {
        listener.onStatus(UploadStatus.ERROR, null);
      }
      return;
    }

    MediaUrlParser parser = new MediaUrlParser();
    String watchUrl = null;
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser saxParser = factory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      try {
        // Turning off external entities keeps the parser from fetching resources named in the
        // reply. A parser that rejects these features is used as it is.
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (SAXException ignored) {
        // The parser does not support these features.
      }
      xmlReader.setContentHandler(parser);
      try {
        xmlReader.parse(new InputSource(httpResponse.getContent()));
      } finally {
        // ignore releases the response content even when parsing throws.
        httpResponse.ignore();
      }
      // The watch URL is whatever MediaUrlParser collected while the SAX events passed through it.
      watchUrl = parser.getMediaUrl();
    } catch (Exception e) {
      // With a listener set, the run reports ERROR and stops. Without one, it falls through and
      // only logs a null watch URL.
      Logger.logWarningWithThrowable(TAG, "run: ", e);
      if (listener != null) {
        listener.onStatus(UploadStatus.ERROR, null);
        return;
      }
      watchUrl = null;
    }
    Logger.logVerboseFormat(TAG, "run: watch url=%s", watchUrl);
    if (listener != null) {
      Bundle data = new Bundle();
      // The watch URL is passed under the key key_watch_url together with the UPLOADED status.
      data.putString("key_watch_url", watchUrl);
      listener.onStatus(UploadStatus.UPLOADED, data);
    }
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
