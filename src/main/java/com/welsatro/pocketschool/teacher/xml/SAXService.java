/*
 * Fetches XML replies over HTTP and turns each into a bean with a matching SAX handler.
 * onGetGZIPXMLInputStream reads the reply, takes the text inside its return element,
 * Base64-decodes and gunzips it, and returns the resulting XML as an InputSource;
 * onGetXMLInputStream returns the reply as it came. Each parse method fetches through one of
 * these, runs a new namespace-aware parser with a new handler, then reads the handler's public
 * result field. A failed fetch, a missing payload or an exception during parsing gives null,
 * except in onGetTime, which returns the bean it created.
 */
package com.welsatro.pocketschool.teacher.xml;

import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.AllContactorsBean;
import com.welsatro.pocketschool.teacher.bean.AllNotifyBean;
import com.welsatro.pocketschool.teacher.bean.AuditingInfosBean;
import com.welsatro.pocketschool.teacher.bean.ClassContactorsBean;
import com.welsatro.pocketschool.teacher.bean.CompareVersionResutltBean;
import com.welsatro.pocketschool.teacher.bean.CurriculumListBean;
import com.welsatro.pocketschool.teacher.bean.HomeWorkDetailBean;
import com.welsatro.pocketschool.teacher.bean.LoginResultBean;
import com.welsatro.pocketschool.teacher.bean.PersonDetailLettersBean;
import com.welsatro.pocketschool.teacher.bean.PersonLettersBean;
import com.welsatro.pocketschool.teacher.bean.SeverIPBean;
import com.welsatro.pocketschool.teacher.bean.TimeListBean;
import com.welsatro.pocketschool.teacher.bean.VerificationCodeBean;
import com.welsatro.pocketschool.teacher.bean.XmlReturnBean;
import com.welsatro.pocketschool.teacher.ui.MyApplication;
import com.welsatro.pocketschool.teacher.util.Base64;
import com.welsatro.pocketschool.teacher.util.GZipUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXService {
	/**
	 * Log tag prefix; it holds the class name of SAXException, not of this class.
	 */
	private final String TAG = SAXException.class.getName();
	/**
	 * In milliseconds, used for both the connect and the read timeout, so a silent server fails
	 * after about ten seconds at either stage.
	 */
	private final int TIMEOUT = 10000;
	public InputSource onGetGZIPXMLInputStream(String urlStr) {
		InputSource inStream = null;
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection)conn;
			httpConnection.setConnectTimeout(TIMEOUT);
			httpConnection.setReadTimeout(TIMEOUT);
			// getResponseCode sends the request and waits for the status; a timeout or network
			// error throws and is caught below, so the method returns null.
			int status = httpConnection.getResponseCode();
			if (MyApplication.isDebug)
				Log.v(TAG + "---->链接访问状态", status + "");
			// Any status other than 200, redirects included, yields null without reading the body.
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream in = httpConnection.getInputStream();
				String results = "";
				BufferedReader bReader = new BufferedReader(new InputStreamReader(
						in, "UTF-8"));
				String line = null;
				while ((line = (bReader.readLine())) != null) {
					// Lines are trimmed and joined with no separator. This drops whitespace
					// between tags and keeps Base64 text split over lines contiguous. Line
					// breaks inside text values are lost too.
					results += line.trim();
				}
				bReader.close();
				// The text is encoded with the platform default charset and decoded as UTF-8, so
				// it comes back unchanged where the default is UTF-8, as on Android.
				String s = new String(results.getBytes(), "UTF-8");
				// the content of <return> is Base64-encoded gzip data
				int index = s.indexOf("<return>") + 8;
				int end = s.indexOf("</return>");
				// An empty payload (end equal to index) or a missing closing tag leaves inStream
				// null.
				if (index > 0 && end > 0 && end > index){
					s = s.substring(index, end);
					// A payload that is not valid Base64 or not gzip data throws here, and the
					// method returns null.
					byte[] result_byte = GZipUtils.decompress(Base64.decode(s));
					String results2 = new String(result_byte,"UTF-8");
					if (MyApplication.isDebug)
						System.out.println(TAG + "--->解压之后的数据:" + results2);
					// The decompressed XML is parsed from memory, because the response has already
					// been read to its end.
					StringReader read = new StringReader(results2);
					inStream = new InputSource(read);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inStream;
	}
    /**
     * Same fetch as the method above, without Base64 or gzip: the whole reply, trimmed and joined
     * into one line, becomes the parser input.
     */
    public InputSource onGetXMLInputStream(String urlStr) {
        InputSource inStream = null;
        try {
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection)conn;
            httpConnection.setConnectTimeout(TIMEOUT);
            httpConnection.setReadTimeout(TIMEOUT);
            int status = httpConnection.getResponseCode();
            if (MyApplication.isDebug)
                Log.v(TAG + "---->链接访问状态", status + "");
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                String results = "";
                BufferedReader bReader = new BufferedReader(new InputStreamReader(
                    in, "UTF-8"));
                String line = null;
                while ((line = (bReader.readLine())) != null) {
                    results += line.trim();
                }
                bReader.close();
                String s = new String(results.getBytes(), "UTF-8");
                StringReader read = new StringReader(s);
                inStream = new InputSource(read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inStream;
    }

	public LoginResultBean onGetLoginResultBean(String urlStr) {
		LoginResultBean loginresult = null;
		// The login reply is the compressed kind; a null from the fetch skips parsing, is logged,
		// and null is returned.
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				// Namespace awareness makes the parser fill localName, which every handler
				// compares against; without it localName may be empty and no element would match.
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				LoginResultHandler login_result = new LoginResultHandler();
				xr.setContentHandler(login_result);
				xr.parse(input);
				// The result is read only after parse returns, so any exception during parsing,
				// including a NumberFormatException thrown from a handler, leaves null.
				loginresult = login_result.login_result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->onGetLoginResultBean", "input == null");
		return loginresult;
	}
	
	/**
	 * Same steps as onGetLoginResultBean with AllNotifyHandler; null on any failure.
	 */
	public AllNotifyBean onGetAllNotify(String urlStr) {
		AllNotifyBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				AllNotifyHandler handler = new AllNotifyHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.allNotify;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->onGetAllNotify", "input == null");
		return result;
	}
	
	public TimeListBean onGetTime(String urlStr){
		// Created before the fetch and handed to the handler, so the caller always gets a bean: on
		// failure it is as its constructor left it, or partly filled if parsing stopped midway.
		TimeListBean timeListBean = new TimeListBean();
		// This reply is plain XML, so the uncompressed fetch is used.
		InputSource input = onGetXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				GetTimeHandler handler = new GetTimeHandler(timeListBean);
				xr.setContentHandler(handler);
				xr.parse(input);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->onGetT", "input == null");
		return timeListBean;
	}
	
	/**
	 * Returns the ClassContactorsBean filled by GetPersonLittersHandler from the compressed reply,
	 * or null on any failure.
	 */
	public ClassContactorsBean onGetPersonLetter(String urlStr) {
		ClassContactorsBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				GetPersonLittersHandler handler = new GetPersonLittersHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.personLetter;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->onGetPersonLetter", "input == null");
		return result;
	}
	
	/**
	 * Same pattern; this handler exposes its result in a field named reuslt.
	 */
	public PersonDetailLettersBean onGetPersonDetailLetter(String urlStr) {
		PersonDetailLettersBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				GetPersonDetailLettersHandler handler = new GetPersonDetailLettersHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.reuslt;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->onGetPersonDetailLetter", "input == null");
		return result;
	}

	/**
	 * 解析只含返回码和消息的基本返回结果
	 */
	public XmlReturnBean getXmlBaseReturn(String urlStr) {
		// Uses XmlReturnHandler on the compressed reply; null on a failed fetch or parse.
		XmlReturnBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				XmlReturnHandler handler = new XmlReturnHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getXmlBaseReturn", "input == null");
		return result;
	}
	
	//作业详情
	public HomeWorkDetailBean getHomeWorkDetail(String urlStr) {
		// Uses GetHomeWorkHandler on the compressed reply; null on a failed fetch or parse.
		HomeWorkDetailBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				GetHomeWorkHandler handler = new GetHomeWorkHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getHomeWorkDetail", "input == null");
		return result;
	}
	
	public CompareVersionResutltBean getCompareVersionResult(String urlStr) {
		// Uses CompareVersionHander; null on a failed fetch or parse.
		CompareVersionResutltBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				CompareVersionHander handler = new CompareVersionHander();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getCompareVersionResult", "input == null");
		return result;
	}	
	
	public SeverIPBean getSeverIPResult(String urlStr) {
		// Uses SeverIpHandler, whose result sits in its severIp field; null on any failure.
		SeverIPBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				SeverIpHandler handler = new SeverIpHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.severIp;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getSeverIPResult", "input == null");
		return result;
	}
	
	public VerificationCodeBean getVerificationCodeResult(String urlStr) {
		// Uses VerificationCodeHandler; null on a failed fetch or parse.
		VerificationCodeBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				VerificationCodeHandler handler = new VerificationCodeHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getVerificationCodeResult", "input == null");
		return result;
	}
	
	public CurriculumListBean getDoingNowResult(String urlStr) {
		// Uses DoingNowHandler and returns its CurriculumListBean; null on any failure.
		CurriculumListBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				DoingNowHandler handler = new DoingNowHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getDoingNowResult", "input == null");
		return result;
	}	
	
	
	/**
	 * 获得审核信息
	 */
	public AuditingInfosBean getAuditingInformationsResult(String urlStr) {
		// With ReqAuditingMessagesHandler, only items carrying an Fnotice reach the list, and that
		// list stays null if the reply has no AuditInfoList element.
		AuditingInfosBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				ReqAuditingMessagesHandler handler = new ReqAuditingMessagesHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getAuditingInformationsResult", "input == null");
		return result;
	}
	
	/**
	 * 获得全部联系人
	 */
	public AllContactorsBean getAllContactorsResult(String urlStr) {
		// Uses GetContactorsHandler, whose result sits in allContactors; null on any failure.
		AllContactorsBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				GetContactorsHandler handler = new GetContactorsHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.allContactors;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getAllContactorsResult", "input == null");
		return result;
	}
	
	public PersonLettersBean getRecentlyContactorsResult(String urlStr) {
		// Uses RecentlyContactHandler; a reply whose Count, IsOnline, Fid or other numeric field
		// is not a whole number makes the handler throw, so null is returned.
		PersonLettersBean result = null;
		InputSource input = onGetGZIPXMLInputStream(urlStr);
		if (input != null) {
			SAXParserFactory sax = null;
			SAXParser parse = null;
			XMLReader xr = null;
			try {
				sax = SAXParserFactory.newInstance();
				sax.setNamespaceAware(true);
				parse = sax.newSAXParser();
				xr = parse.getXMLReader();
				RecentlyContactHandler handler = new RecentlyContactHandler();
				xr.setContentHandler(handler);
				xr.parse(input);
				result = handler.result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			Log.e(TAG + "---->getRecentlyContactResult", "input == null");
		return result;
	}	
	
	/**
	 * Accepts digits with at most one dot anywhere: "12.5", "12" and ".5" match, while "1.2.3" and
	 * "-1" do not, and "." alone matches because both digit runs may be empty.
	 */
	private boolean isDecimal(String str) {
        if(str == null||"".equals(str)){
            return false;
        }
        String pattern = "[0-9]*(\\.?)[0-9]*";
        Pattern p = Pattern.compile(pattern);
        return p.matcher(str).matches();
    }
}
