/*
 * Talks to the sync server over HTTP. Each server action builds a URL from mUrl and, once logged
 * in, the session token, then runs either a GET through executeGet or a multipart POST through
 * executePost, passing an XmlParser subclass that reads the reply's state attribute. login must
 * run first: getToken fills mToken and loginWithToken proves it with an MD5 of token plus
 * password, and most later calls read mToken through getUriBuilderWithToken or a token form field.
 * XML replies go to the parser, while other GET replies are streamed to a file with progress sent
 * to the listener. A background thread polls the listener and disconnects the connections in
 * mConList when it reports cancellation.
 */
package cz.zalnevia.magent.sync

import android.util.Log
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.Config
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.core.CancelException
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.FILE
import cz.zalnevia.magent.core.LOG
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.sql.SQLiteDateTime
import org.xmlpull.v1.XmlPullParserException
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Holds the listener only weakly and starts the cancellation watcher as soon as it is built. mUrl
 * and the login fields below must be set before any server call.
 */
class SyncClient (pListener: SyncProgressListener) {
	protected var mProgressListener: WeakReference<SyncProgressListener>? = null; // WeakReference => no memory leak
	fun getProgressListener():SyncProgressListener? = mProgressListener?.get();
	/**
	 * Connections that executeGet has open right now. abortConnections disconnects and empties it,
	 * and executeGet removes its own entry when it finishes.
	 */
	internal val mConList = ArrayList<HttpURLConnection>();

	init {
		mProgressListener = WeakReference(pListener);

		// watches the listener and aborts open connections when it gets cancelled
		object : Thread()
		{
			/**
			 * Runs until the listener is gone or reports cancellation. The listener is gone once
			 * close clears it or it is collected. It checks every 1742 ms, so a cancel can be
			 * noticed up to that long after it happens.
			 */
			override fun run() {
				while (getProgressListener() != null) {
					sleep(1742);
					val progressListener = getProgressListener();
					if (progressListener != null) {
						if (true == progressListener.isCancelled) {
							abortConnections();
							break;
						}
					}
				}
				MAgentApp.nop();
			}
		}.start();
	} // SyncProgressListener

	/**
	 * Clearing the listener makes the watcher thread leave its loop after its current sleep. It
	 * also turns off progress reports in downloadStream.
	 */
	fun close() {
		mProgressListener = null;
		abortConnections();
	}

	/**
	 * Disconnects every connection registered by executeGet and empties the list. Connections
	 * opened by executePost and saveGetResponseToFile are never added, so they are not reached
	 * here.
	 */
	fun abortConnections() {
		for (con in mConList) {
			con.disconnect();
		}
		mConList.clear();
	}

	/**
	 * Returns the text of the getMessage element when the request succeeds. It returns an empty
	 * string when executeGet reports false, for example on a bad token state. Network and parse
	 * exceptions still propagate.
	 */
	fun getMessage():String {
		val response = XmlNode();
		if (executeGet(getUriBuilderWithToken("/getMessage.aspx"),
					RESPONSE_TIMEOUT,
					object : XmlParser(response) {
						override fun parse(input: InputStream):Boolean {
							if (super.parse(input)) {
								var state = mDocument.getAttribute("getMessage", STATE);

								if (null != state) {
									if (state == "bad token") {
										return false;
									} //bad token
								} //null != state
								return true;
							} //super.parse(input)
							return false;
						} //parse
					}) ) { //executeGet.OK
			return response.getText("getMessage").ifnull();
		} //executeGet.OK
		return "";
	} //getMessage

	fun setProgressVerbose(fVerbose: Boolean) {
		mfProgressVerbose = fVerbose;
	}
	/**
	 * When false, downloadStream and MultipartEntity.writeTo still report numeric progress but
	 * skip the percentage status text.
	 */
	@JvmField protected var mfProgressVerbose = true;

	@Throws(IOException::class)
	protected fun downloadStream (dest:OutputStream, src:InputStream, total:Long) {
		val len:Int = BUFFER_SIZE;
		var read = 0L; //total read
		var buffer = ByteArray(len);
		var buf_count:Int = -1;
		buf_count = src.read(buffer);

		// The total part of the status, including its closing parenthesis, is formatted once on
		// the first chunk and reused after that.
		var s_total = ""; // cached total-size text
		while (buf_count > 0) {
			dest.write(buffer, 0, buf_count);
			if (null != mProgressListener) {
				if (total > 0) {
					read += buf_count;
					if (s_total.isEmpty()) { //first read
						s_total = " / ${Str.fmtFileSize(total)})";
					}
					getProgressListener()?.updateSecondaryProgress(read,total);
					if (mfProgressVerbose) {
						var status = "${(100 * read / total)}% - (${Str.fmtFileSize(read)}$s_total";
						getProgressListener()?.updateSubStatus(status);
					}
				} //is total
			} //is mAct
			buf_count = src.read(buffer);
		}; // loop while>0
	} //downloadStream

	@Throws(MalformedURLException::class, IOException::class, XmlPullParserException::class, SyncService.SyncException::class)
	protected fun saveGetResponseToFile(strUrl:StringBuilder, readTimeoutSeconds:Int, fileDest:File?):Boolean {
		with (URL(strUrl.toString()).openConnection() as HttpURLConnection) {
			connectTimeout = CONNECTION_TIMEOUT;
			readTimeout = readTimeoutSeconds * 1000;
			setDoInput(true);
			setRequestMethod("GET");

			// If opening the reply stream fails, the connection is released before the exception
			// is passed on.
			var source = try { BufferedInputStream(getInputStream()) } catch (e: Exception) { disconnect(); throw e; }
			try {
				var contentType = getHeaderField("Content-Type");
				var strLength:String? = getHeaderField("Content-Length");

				if (fileDest != null) {
					val dirDest = fileDest.getParentFile();
					if (dirDest != null && !dirDest.exists()) {
						var ok = dirDest.mkdirs();
						if (! ok) throw SyncService.SyncException("executeGet-cannot mkdirs");
					} //mkdirs

					var out = FileOutputStream(fileDest);
					try {
						// A missing Content-Length becomes 0, which turns off progress in
						// downloadStream.
						downloadStream(out, source, if (null!=strLength) strLength.toLong() else 0);
					} finally {
						out.close();
					}
				} else {
					throw SyncService.SyncException("executeGet-response not xml and File is null");
				}
			} finally {
				source.close();
				disconnect();
			}//finally source
			return true;
		}//with con
	} //saveGetResponseToFile

	@JvmOverloads
	protected fun executeGet(strUrl: StringBuilder,
	                         readTimeoutSeconds:Int, parser: XmlParser,
	                         file: File? = null): Boolean {
		with (URL(strUrl.toString()).openConnection() as HttpURLConnection) {
			getConnectTimeout();
			getReadTimeout();
			setConnectTimeout(CONNECTION_TIMEOUT);
			// The timeout is given in seconds and converted here. For example, RESPONSE_TIMEOUT 42
			// becomes 42000 ms.
			setReadTimeout(readTimeoutSeconds * 1000);
			setDoInput(true);
			setRequestMethod("GET");
			mConList.add(this);

			var source = BufferedInputStream(getInputStream());
			try {
				var contentType = getHeaderField("Content-Type");
				//ajax returns Content-Type: text/html; charset=UTF-8
				val strLength:String? = getHeaderField("Content-Length");
				// A Content-Length of 524288 gives 524288 and drives progress. Without the header
				// the length is 0 and no progress is shown.
				var length  = if (null!=strLength) strLength.toLong() else 0L;

				var ret = true;

				if (contentType.contains("xml")) {
					// The parser may return false or throw. A false result is passed back so
					// callers such as closeData can try again.
					ret = parser.parse(source);
				} else {
					if (null != file) {
						val dirDest = file.getParentFile();
						if (dirDest != null && !dirDest.exists()) {
							var ok = dirDest.mkdirs();
							// Parent directories are created before the file is opened, because
							// FileOutputStream fails when they are missing.
							if (! ok) throw SyncService.SyncException("executeGet-cannot mkdirs(${dirDest.getAbsolutePath()})");
						}
						var out = FileOutputStream(file);
						try {
							downloadStream(out, source, length);
						} finally {
							out.close();
						}
					} else {
						throw SyncService.SyncException("executeGet-response not xml and File is null");
					}
				} ; // is file
				return ret;
			} catch (e: Exception) {
				LOG.e(this@SyncClient,e);
				throw e;
			} finally {
				source.close();
				disconnect();
				mConList.remove(this);
			}//finally source
		}//with con
	}//executeGet

	@Throws(MalformedURLException::class, IOException::class, XmlPullParserException::class, SyncService.SyncException::class)
	protected fun executePost(strUrl:StringBuilder, postEntity:MultipartEntity,
							  readTimeoutSeconds:Int, parser:XmlParser, listener:SyncProgressListener?):Boolean {
		var ret = false;

		with (URL(strUrl.toString()).openConnection() as HttpURLConnection) {
			connectTimeout = CONNECTION_TIMEOUT;
			readTimeout = readTimeoutSeconds * 1000;
			doOutput = true;
			requestMethod = "POST";
			useCaches = false;

			// Set Headers
			                        setRequestProperty("Connection","Keep-alive");
			                        setRequestProperty("Cache-Control", "no-cache");
			                        // This boundary must match the one MultipartEntity writes
			                        // between its parts. Both read it from the companion object.
			                        setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			// getContentLength also fills mLength, which writeTo needs for its percentages, so it
			// must run before writeTo.
			val len = postEntity.getContentLength().toString();
			                        setRequestProperty("Content-Length", len);
			                        Log.d("Content-length:", len);

			postEntity.writeTo(this, mfProgressVerbose, listener);

			val cin = try { BufferedInputStream(this.inputStream) } catch (e: Exception) { disconnect(); throw e }
			try {
				val contentType = this.getHeaderField("Content-Type");
				if (contentType.contains("xml")) {
					//Throws an exception if no XML can be parsed
					ret = parser.parse(cin);
				} else {
					throw SyncService.SyncException("executePost Content-Type does not contain xml");
				} // //is XML
			} finally {
				cin.close();
				disconnect();
			} ; // finally open cin

			return ret;

		} //with con
	}; // executePost

	/**
	 * Yields mUrl + action + ?token= + mToken. For example, action /getData.aspx gives
	 * .../getData.aspx?token=T, so callers add further parameters with &. Throws if mToken is
	 * null, i.e. before getToken has succeeded.
	 */
	protected fun getUriBuilderWithToken(action: String):StringBuilder { 	return getUriBuilderWithoutToken(action).append("?token=" + mToken!!); }
	/**
	 * Adds no query string, so callers start their own with ?, as getToken does, or send the token
	 * as a form field. Throws if mUrl is null.
	 */
	protected fun getUriBuilderWithoutToken(action: String):StringBuilder { 	return StringBuilder(mUrl!!).append(action); }

	companion object { //-------------------------------------------------------------------------
		/**
		 * Read timeout for file uploads, three times RESPONSE_TIMEOUT.
		 */
		val PUT_FILE_TIMEOUT = 126; // Seconds
		/**
		 * 128 KiB, i.e. 131072 bytes per read for both download and upload.
		 */
		private val BUFFER_SIZE = 128 * 1024;
		internal val LOGIN = "login";
		internal val STATE = "state";
		internal val SUCCESS = "success";
		internal val FAILURE = "failure";
		internal val CONT = "continue";
		internal val TIMEOUT = "timeout";
		internal val CANCEL = "cancel";
		internal val DELETED = "deleted";
		internal val BYE = "bye";
		internal val UTF_8 = "UTF-8";
		internal val TOKEN = "token";
		internal val crlf = "\r\n";
		internal val twoHyphens = "--";
		internal val encapsulation = "mAgentPostBoundary";
		/**
		 * Built once when the companion is initialised, so every request in the process shares one
		 * boundary.
		 */
		internal val boundary = encapsulation + Db.createGuid() + encapsulation
		/**
		 * 4200 ms to connect. It is mutable, so a change applies to later requests.
		 */
		var CONNECTION_TIMEOUT = 42 * 100;	//milliseconds
		/**
		 * Per-read timeout in seconds; it is multiplied by 1000 where it is applied.
		 */
		var RESPONSE_TIMEOUT = 42;	//seconds
			/**
			 * Form-encodes s as UTF-8, so a space becomes + and reserved characters become %XX
			 * escapes.
			 */
			fun urlEncodeUtf8(s: String?): String {
				return URLEncoder.encode(s, UTF_8);
			}
	} // Companion

	@JvmField var mDevid:String? = null; // device id
	@JvmField var mCompany:String? = null;
	@JvmField var mUrl:String? = null;
	@JvmField var mPassword:String? = null;

	@JvmField var mLicenceApplication:String? = null; // from login/licence
	@JvmField var mLicenceSignature:String? = null;
	@JvmField var mLicenceDevid:String? = null;
	@JvmField var mLicenceDuration:String? = null;

	@JvmField var mOwnerName:String? = null;   // from login/licence/owner
	@JvmField var mOwnerStreet:String? = null;
	@JvmField var mOwnerCity:String? = null;
	@JvmField var mOwnerZip:String? = null;
	@JvmField var mOwnerContactPerson:String? = null;
	@JvmField var mOwnerEmail:String? = null;
	@JvmField var mOwnerPhone:String? = null;

	@JvmField var mLogoutMsg:String? = null;

	/**
	 * getToken accepts only a 36-character value, and logout sends a request only when this is
	 * set.
	 */
	@JvmField var mToken:String? = null; // 36 = GUID of this Session

	/**
	 * Returns 32 lowercase hex digits of the MD5 of the string's UTF-8 bytes, or an empty string
	 * if the platform has no MD5.
	 */
	private fun getMD5Hash(stringToHash:String):String { 	try {		return createHexStringFromMd5Hash(createMd5HashFromString(stringToHash))	} catch(e:NoSuchAlgorithmException) {		return ""	} }
	private fun createMd5HashFromString(stringToHash:String):ByteArray { val messageDigest = MessageDigest.getInstance("MD5");	messageDigest.update(stringToHash.toByteArray());	return messageDigest.digest();}
	private fun createHexStringFromMd5Hash(messageDigest:ByteArray):String {
		//Create Hex String
		val hexString = StringBuffer()
		for (aMessageDigest in messageDigest) {
			// Masking with 0xFF turns signed bytes into 0..255, so byte -1 gives ff. The loop
			// below pads single digits, so byte 10 gives 0a rather than a.
			var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
			while (h.length < 2)
				h = "0" + h
			hexString.append(h)
		}
		return hexString.toString()
	} //createHexStringFromMd5Hash


	//=== [Login] ==================================================================================

	@Throws(MalformedURLException::class,IOException::class,XmlPullParserException::class, SyncService.LoginException::class)
	fun login() {
		// 1. request a session token, 2. authenticate it with the MD5 of token + password
		 getToken();
		 // Depends on mToken set by getToken; if getToken throws, this line is never reached.
		 loginWithToken();
	} //login

		@Throws(MalformedURLException::class,IOException::class,XmlPullParserException::class,SyncService.LoginException::class)
		private fun getToken() {
			// The first query string carries company, device id, serial and a device description
			// that includes the SQLite version.
			val strUrl = getUriBuilderWithoutToken("/login.aspx");
			strUrl.append("?login=" + urlEncodeUtf8(mCompany))
			      .append("&DEVID=" + urlEncodeUtf8(mDevid))
			      .append("&serial=" + urlEncodeUtf8(Cfg.serial))
			      .append("&type=" + urlEncodeUtf8(Cfg.deviceInfo + ",sql(${cz.zalnevia.magent.core.Db.mSqliteVersion.ifnull()})")) ;

			executeGet(strUrl, RESPONSE_TIMEOUT,
			           object : XmlParser() {
							@Throws(XmlPullParserException::class)
							override fun parse(input:InputStream):Boolean {
								if (super.parse(input)) {
									/// <login state="continue">
									/// <token>GUID</token>
									/// </login>
									val state = mDocument.getAttribute(LOGIN, STATE);
									// Only a continue state, in any letter case, lets login go on.
									// A missing state is reported as general error.
									if (state == null || !state.equals(CONT, ignoreCase = true))
										throw SyncService.LoginException(state ?: "general error");
									mToken = mDocument.getText("login/token");
									// A token of any other length, or no token at all, fails the
									// login with bad token.
									if (mToken==null || mToken!!.length != 36) throw SyncService.LoginException("bad token");
									return true;
								}
								return false
							}});
		} // getToken
		@Throws(MalformedURLException::class, IOException::class, XmlPullParserException::class, SyncService.LoginException::class)
		private fun loginWithToken() {
			//params: token (GUID), hash (MD5 of token,pwd)
			//returns:
			//<login state="success">
			//<licence application="" signature=""><device id=""/><duration/><owner><name/><street/><city/><zip/><contactperson/><email/><phone/></owner></licence>
			//</login>
			val md5 = getMD5Hash(mToken!! + mPassword!!);

			//strUrl
			val strUrl = getUriBuilderWithToken("/login.aspx");
			                 // The hash is the MD5 of token followed by password, so the password
			                 // itself is never put in the URL. mPassword must be set, or the !!
			                 // above throws.
			                 strUrl.append("&hash=" + md5)
			                 .append("&appname=" + urlEncodeUtf8("mAgent " + MAgentApp.inst.getScreenResolution()))
			                 .append("&version=" + urlEncodeUtf8(Config.APPLICATION_VERSION))
			                 .append("&buildDate=" + urlEncodeUtf8(Cfg.buildDate)) ; //String builder

			executeGet(strUrl, RESPONSE_TIMEOUT,
					object : XmlParser() { // LoginWithToken
						@Throws(XmlPullParserException::class)
						override fun parse(input:InputStream):Boolean {
							if (super.parse(input)) {
								val state = mDocument.getAttribute(LOGIN, STATE);
								// Any state other than success fails the login with that state, or
								// with LoginWithToken error when the state is missing.
								if (state == null || !state.equals(SUCCESS, ignoreCase = true))
									throw SyncService.LoginException(state ?: "LoginWithToken error");
								// Licence values come from the licence element's attributes, the
								// device id from its device child, and the duration from its text
								// child.
								val lic = mDocument.getNode("login/licence");
								if (lic != null) {
									mLicenceApplication = lic.getAttribute(null, "application");
									mLicenceSignature = lic.getAttribute(null, "signature");
									mLicenceDevid = lic.getAttribute("device", "id");
									mLicenceDuration = lic.getText("duration");
								}
								val own = lic!!.getNode("owner");
								if (own != null) {
									mOwnerName = own.getText("name");
									mOwnerStreet = own.getText("street");
									mOwnerCity = own.getText("city");
									mOwnerZip = own.getText("zip");
									mOwnerContactPerson = own.getText("contactperson");
									mOwnerEmail = own.getText("email");
									mOwnerPhone = own.getText("phone");
								}
								return true;
							}
							return false
						} // parse
					});
		} // LoginWithToken
	//=== [Login] ==================================================================================

	fun logout() {
		// Without a token there is no session, so nothing is sent.
		if (mToken != null) {
			executeGet(getUriBuilderWithToken("/logout.aspx"), RESPONSE_TIMEOUT,
					object : XmlParser() {
						override fun parse(input:InputStream):Boolean {
							if (super.parse(input)) {
								// Stores the logout state for the caller; the call's own result is
								// ignored.
								mLogoutMsg = mDocument.getAttribute("logout", STATE);
								return true;
							}
							return false
						}
					});
		}
	} // logout

	/**
	 * Returns true only when the server sends a non-XML reply, which executeGet saves to file. An
	 * XML reply with up-to-date or no update returns false, and XML without a state also returns
	 * false. Any other state throws SyncException.
	 */
	fun getUpdate(versionDate: String, file: File): Boolean {
		val response = XmlNode();
		return executeGet(getUriBuilderWithToken("/getUpdate.aspx")
				.append("&platform=Android")
				.append("&date=" + urlEncodeUtf8(versionDate)),
				RESPONSE_TIMEOUT,
				object : XmlParser(response) {
					override fun parse(input:InputStream):Boolean {
						if (super.parse(input)) {
							val state = mDocument.getAttribute("getUpdate", STATE);
							// no newer version on the server
							if (state != null && (state.equals("up-to-date", ignoreCase = true)
										|| state.equals("no update", ignoreCase = true))) {
								return false;
							}
							if (state != null) throw SyncService.SyncException(state);
						}
						// an XML reply writes no update file
						return false;
					}
				}, file);
	} // getUpdate

	/**
	 * Downloads data into file, sending fFull as 1 or 0. An XML reply with a state throws
	 * SyncException carrying that state. XML without a state counts as success, but no file is
	 * written.
	 */
	fun getData(fFull: Boolean, timeoutSeconds: Int, file: File) {
		executeGet(getUriBuilderWithToken("/getData.aspx")
				.append("&liteDB=1")
				.append("&full=" + (if (fFull) 1 else 0)),
				timeoutSeconds,
				object : XmlParser() {
					override fun parse(input:InputStream):Boolean {
						if (super.parse(input)) {
							val state = mDocument.getAttribute("getData", STATE);
							if (state != null) throw SyncService.SyncException(state);
						}
						return true;
					}
				}, file);
	} // getData

	/**
	 * Reports the outcome of getData to the server, trying up to three times. The first reply with
	 * a success state returns true; three unsuccessful replies return false. An exception from
	 * executeGet is not retried and leaves this method.
	 */
	fun closeData(fSuccess: Boolean): Boolean {
		val strUrl = getUriBuilderWithToken("/getData.aspx");
		strUrl.append("&success=" + (if (fSuccess) 1 else 0));
		for (i in 0 until 3) { // retries
			if (executeGet(strUrl, RESPONSE_TIMEOUT,
						object : XmlParser() {
							override fun parse(input:InputStream):Boolean {
								if (super.parse(input)) {
									val state = mDocument.getAttribute("getData", STATE);
									if (state != null && state.equals(SUCCESS, ignoreCase = true)) return true;
								}
								return false;
							}
						})) {
				return true;
			}
		}
		return false;
	} // closeData

	/**
	 * Uploads file as multipart form data, with the token as a form field instead of in the URL. A
	 * reply that is not XML throws, but the parser's result is not checked here.
	 */
	fun putData(file: File) {
		val strUrl = getUriBuilderWithoutToken("/putData.aspx");
		val entity = MultipartEntity();
		entity.addPostValue(TOKEN, mToken);
		entity.addFile("file", file);
		executePost(strUrl, entity, PUT_FILE_TIMEOUT,
				object : XmlParser() {
					override fun parse(input:InputStream):Boolean {
						if (super.parse(input)) {
							val state = mDocument.getAttribute("putData", STATE);
							if (state != null && state.equals(SUCCESS, ignoreCase = true)) return true;
						}
						return false;
					}
				}, getProgressListener());
	} // putData

	/**
	 * Returns the parse result of XmlDirectoryParser, which is given snapshot. A non-XML reply
	 * throws because no file is passed.
	 */
	fun getDirectory(snapshot: SyncDirectory): Boolean {
		return executeGet(getUriBuilderWithToken("/getDirectory.aspx"), RESPONSE_TIMEOUT, XmlDirectoryParser(snapshot));
	} // getDirectory

	/**
	 * A binary reply is saved to toFile. An XML reply with a state attribute is thrown as
	 * SyncException.
	 */
	fun getFile(relativePath: String, toFile: File) {
		executeGet(getUriBuilderWithToken("/getFile.aspx").append("&path=" + urlEncodeUtf8(relativePath)),
				RESPONSE_TIMEOUT,
				object : XmlParser() {
					override fun parse(input:InputStream):Boolean {
						if (super.parse(input)) {
							val state = mDocument.getAttribute("getFile", STATE);
							if (state != null) throw SyncService.SyncException(state);
							return true;
						}
						return false;
					}
				}, toFile);
	} // getFile

	/**
	 * Uploads file to serverPath with dm as its modification date, which defaults to the current
	 * time from SQLiteDateTime. Any state other than success throws, prefixed with putFile-.
	 */
	fun putFile(serverPath: String, file: File, dateModified: String?) {
		val strUrl = getUriBuilderWithoutToken("/putFile.aspx");
		val entity = MultipartEntity();
		entity.addPostValue(TOKEN, mToken);
		entity.addPostValue("path", serverPath);
		entity.addPostValue("dm", dateModified ?: SQLiteDateTime.nowISOString(true));
		entity.addFile("file", file);
		executePost(strUrl, entity, PUT_FILE_TIMEOUT,
				object : XmlParser() {
					override fun parse(input:InputStream):Boolean {
						if (super.parse(input)) {
							val state = mDocument.getAttribute("putFile", STATE);
							if (state == null || !state.equals(SUCCESS, ignoreCase = true))
								throw SyncService.SyncException("putFile-" + state);
							return true;
						}
						return false;
					}
				}, getProgressListener());
	} // putFile

	/**
	 * Accepts a reply whose state is deleted or missing; any other state throws. The false
	 * returned by the parser is ignored.
	 */
	fun delFile(relativePath: String) {
		executeGet(getUriBuilderWithToken("/delFile.aspx").append("&path=" + urlEncodeUtf8(relativePath)),
				RESPONSE_TIMEOUT,
				object : XmlParser() {
					override fun parse(input:InputStream):Boolean {
						if (super.parse(input)) {
							val state = mDocument.getAttribute("delFile", STATE);
							if (state != null && !state.equals(DELETED, ignoreCase = true))
								throw SyncService.SyncException(state);
						}
						return false;
					}
				});
	} // delFile

	// multipart/form-data body: byte arrays and files, written in order
	class MultipartEntity : ArrayList<Any>() {
		/**
		 * Cached byte length of the body, where -1 means stale. Each add method resets it, so the
		 * next getContentLength recounts.
		 */
		internal var mLength = -1L;

		init {
			// Every body starts with the opening boundary line; appendBoundary then closes each
			// part with another boundary line.
			append(twoHyphens + boundary + crlf);
		}

		/**
		 * Sums ByteArray sizes and the lengths of files that exist, skipping missing files just as
		 * writeTo does. Example: 300 bytes of headers and fields plus a 1000-byte file give 1300.
		 * A cached positive value is returned without recounting.
		 */
		fun getContentLength(): Long {
			if (mLength > 0L) return mLength;
			mLength = 0L;
			for (item in this) {
				if (item is File) {
					if (item.exists()) mLength += item.length();
				} else if (item is ByteArray) {
					mLength += item.size;
				}
			}
			return mLength;
		}

		@Throws(IOException::class)
		protected fun append(string: String?) {
			// A null string fails here through !!, so addPostValue needs a non-null value. Text is
			// encoded as UTF-8.
			add(string!!.toByteArray(Charset.forName(UTF_8)));
		}

		@Throws(IOException::class)
		protected fun appendBoundary() {
			append(crlf + twoHyphens + boundary + crlf);
		}

		@Throws(IOException::class)
		fun addPostValue(key: String, value: String?) {
			// Part layout: the disposition header, a blank line, the value bytes, then the next
			// boundary.
			append("Content-Disposition: form-data; name=\"" + key + "\"" + crlf + crlf);
			append(value);
			appendBoundary();
			mLength = -1L;
		}

		@Throws(IOException::class)
		fun addFile(name: String, file: File) {
			append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + crlf);
			append("Content-Type: " + FILE.getMimeTypeFrom(file) + crlf + crlf);
			// The File itself is stored, not its bytes; writeTo reads it when the request is sent.
			add(file);
			appendBoundary();
			mLength = -1L;
		}

		@Throws(IOException::class, CancelException::class)
		fun writeTo(con: HttpURLConnection, fVerbose: Boolean, progressListener: SyncProgressListener?) {
			val out = con.outputStream;
			try {
				val s_total = " / " + Str.fmtFileSize(mLength) + ")";
				var written = 0L;
				for (item in this) {
					if (item is File) {
						if (item.exists()) {
							val input = FileInputStream(item);
							try {
								val len = BUFFER_SIZE;
								val buffer = ByteArray(len);
								while (true) {
									val read = input.read(buffer, 0, len);
									if (read <= 0) break;
									out.write(buffer, 0, read);
									if (progressListener != null) {
										written += read;
										progressListener.updateSecondaryProgress(written, mLength);
										if (fVerbose) {
											progressListener.updateSubStatus("${100 * written / mLength}% - (${Str.fmtFileSize(written)}$s_total");
										}
									}
								}
							} finally {
								input.close();
							}
						}
					} else if (item is ByteArray) {
						out.write(item);
						if (progressListener != null) {
							written += item.size;
							progressListener.updateSecondaryProgress(written, mLength);
							if (fVerbose) {
								progressListener.updateSubStatus("${100 * written / mLength}% - (${Str.fmtFileSize(written)}$s_total");
							}
						}
					}
				}
			} finally {
				out.flush();
				out.close();
			}
		} // writeTo
	} // MultipartEntity
}
