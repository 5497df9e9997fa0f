/*
 * Builds HTTP GET URLs for the teacher app's backend services and hands each finished URL to a
 * SAXService parser, which returns a typed result bean. Each endpoint works in two steps: a
 * setXxxParams method copies its arguments into instance fields, then the matching getXxx method
 * joins url, a service path and a query string from those fields. The fields are shared across
 * endpoints, so type, imei, phoneNumber, relativeId and loginAccount are overwritten by whichever
 * setter ran last; call the setter right before its getter on the same instance. A base url must
 * be set with setUrl before any getter except getSeverIP, which uses main_url instead.
 */
package com.welsatro.pocketschool.teacher.service;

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
import com.welsatro.pocketschool.teacher.util.LanUtil;
import com.welsatro.pocketschool.teacher.xml.SAXService;

/**
 * 微讯后台http请求工具类
 */
public class PocketSchoolHttpUrlUtil {

	// 暴露给外面的接口:主要用于获取双方沟通过程中，数据在服务器端所映射的URL地址
	private final String main_url = System.getProperty("pocketschool.main_url", "http://203.0.113.10/services/");
	/**
	 * Base address that every getter except getSeverIP puts in front of its service path; string
	 * concatenation turns an unset value into the literal text null at the start of the URL.
	 */
	private String url = null;
	/**
	 * Holds the URL built by the most recent getter; each getter overwrites it before logging and
	 * parsing.
	 */
	private String httpUrlStr;

	/**
	 * Receives each finished URL string and returns the result bean matching the endpoint; created
	 * once in the constructor and reused for every request.
	 */
	private SAXService sax_service = null;

	/**
	 * Read only by getSendClassNotify, where it is sent as ReceiptStatus; it is set from
	 * setSendClassNotifyParams and from no other setter.
	 */
	int status;
	/**
	 * 教师端登录接口
	 */
	private String loginAccount;
	/**
	 * Sent URL-encoded by getLoginResult and getModifyPassword; getModifyPassword's debug log
	 * hides this segment.
	 */
	private String loginPassword;
	private String curVersion;
	/**
	 * Shared integer parameter whose query name depends on the endpoint: Type, OptionFlg, Status,
	 * teacherOrStu, TypeStruts, Stauts or StatusType. Any setter that takes a type or status
	 * overwrites it.
	 */
	private int type;
	/**
	 * Sent as DeviceToken in most requests; getTime, getSeverIP and getPhoneBinding do not include
	 * it.
	 */
	private String imei;

	/**
	 * 所有通知（最新1条）
	 */

	private String phoneNumber;

	/**
	 * 获取最新系统通知接口
	 */

	private int relativeId;

	/**
	 * 获取所有班级成员的私信（收信／发信）详情接口
	 */
	
	private int classId;
	
	/**
	 * 获取两个人之间的所有私信内容（根据类型：1，发信 2，收信）接口
	 */
	
	private String toPhone;

	/**
	 * 教师端修改个人信息接口
	 */
	
	private String newPhone;
	/**
	 * URL-encoded as UTF-8 before it goes into the modifyInfo query, so non-ASCII text is sent in
	 * percent-encoded form.
	 */
	private String address;

	/**
	 * 教师端修改个人密码接口
	 */
	
	private String newPassword;

	/**
	 * 教师端发送班级通知接口
	 */
	
	private String title;
	/**
	 * Shared by private letters, class notifications, group chat and one-to-one chat; every getter
	 * that sends it encodes it as UTF-8 first.
	 */
	private String content;
	private String fidArr;

	/**
	 * 信息回执
	 */
	
	private int messageId;

	/**
	 * 当前信息
	 */
	
	private int day;

	/**
	 * 老师请求审核
	 */
	
	private String checkMessage;

	/**
	 * Used only by getPersonLetterFromPatriarch; getPersonLetter sends the shared type field under
	 * the same teacherOrStu query name.
	 */
	private int teacherOrStu;
	/**
	 * Starts as an empty string, so getSendClassNotify sends an empty ClassNum value rather than
	 * null if its setter has not run.
	 */
	String classNum = "";
	
	/**
	 * Only the parser is created here; url stays null until one of the setUrl overloads runs.
	 */
	public PocketSchoolHttpUrlUtil() {
		sax_service = new SAXService();
	}

	/**
	 * 设置当前微讯后台接口IP地址
	 */
	public void setUrl(String severIP,String severPort) {
		StringBuilder urlTmp = new StringBuilder();
		urlTmp.append("http://").append(severIP);
		urlTmp.append(":" + severPort); 
		urlTmp.append("/services/");
		url = urlTmp.toString();
		// Clears the builder after toString has produced the String held in url, so clearing does
		// not change url.
		urlTmp.delete(0, urlTmp.length());
	}

	/**
	 * 获取当前微讯后台接口地址
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * 设置当前微讯后台接口IP地址
	 */
	public void setUrl(String url) {
		// Stores the value as given. Because every getter appends its path without adding a
		// separator, the value should already end with a slash, as the two-argument overload's
		// result does.
		this.url =url;
	}

	/**
	 * 教师端登录接口*************************************************************************************************************************
	 */
	public LoginResultBean getLoginResult() {
		// Needs setLoginParams first. Account and Password are URL-encoded as UTF-8; CurrVersion,
		// Type and DeviceToken are appended as they are.
		httpUrlStr = url + "LoginWebservice/teacherLogin?Account="
				+ LanUtil.encodeChineseStrInUrl(loginAccount, "UTF-8")
				+ "&Password=" + LanUtil.encodeChineseStrInUrl(loginPassword, "UTF-8")
				+ "&CurrVersion=" + curVersion + "&Type=" + type
				+ "&DeviceToken=" + imei;
		if (MyApplication.isDebug) {
			// Masks the password by encoding it again the same way, so the search text matches the
			// segment in the URL exactly and is replaced with asterisks only in the log; the
			// request itself keeps the real value.
			Log.e("getLoginResult", httpUrlStr.replace("&Password=" + LanUtil.encodeChineseStrInUrl(loginPassword, "UTF-8"), "&Password=***"));
		}
		return sax_service.onGetLoginResultBean(httpUrlStr);
	}

	/**
	 * Also overwrites the shared type and imei fields, so a later getter that reads them without
	 * calling its own setter sends these login values.
	 */
	public void setLoginParams(String loginAccount, String loginPassword,
			String curVersion, int type, String imei) {
		this.loginAccount = loginAccount;
		this.loginPassword = loginPassword;
		this.curVersion = curVersion;
		this.type = type;
		this.imei = imei;
	}

	/**
	 * 所有通知接口*************************************************************************************************************************
	 */
	public AllNotifyBean getAllNotify() {
		// Uses the values from setAllNotifyParams; messageType goes out as OptionFlg through the
		// shared type field.
		httpUrlStr = url + "ServiceInfoWebservice/getAllNotify?Phone="
				+ phoneNumber + "&OptionFlg=" + type + "&DeviceToken=" + imei;
		if (MyApplication.isDebug) {
			Log.e("getAllNotify", httpUrlStr);
		}
		return sax_service.onGetAllNotify(httpUrlStr);
	}

	/**
	 * 获取考试时间*************************************************************************************************************************
	 */
	public TimeListBean getTime() {
		// Takes no parameters and no setter, so its result depends only on url.
		httpUrlStr = url + "ServiceITimePushService/loadFindTimePush";
		if (MyApplication.isDebug) {
			Log.e("setTime", httpUrlStr);
		}

		return sax_service.onGetTime(httpUrlStr);
	}

	public void setAllNotifyParams(String phoneNumber, String imei,
			int messageType) {
		this.phoneNumber = phoneNumber;
		this.imei = imei;
		this.type = messageType;
	}

	/**
	 * 注销应用退出*************************************************************************************************************************
	 */
	public XmlReturnBean getLogout() {
		// Sends phone and device token unencoded; needs setLogoutParams or any other setter that
		// fills phoneNumber and imei.
		httpUrlStr = url + "LoginWebservice/loginOut?Phone=" + phoneNumber
				+ "&DeviceToken=" + imei;
		if (MyApplication.isDebug) {
			Log.e("getLogout", httpUrlStr);
		}

		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	public void setLogoutParams(String phoneNumber, String imei) {
		this.phoneNumber = phoneNumber;
		this.imei = imei;
	}

	/**
	 * 获取最新系统通知接口*************************************************************************************************************************
	 */
	public void setSystemNotifyParams(String phoneNumber, int relativeId,
			int messageType, String imei) {
		this.phoneNumber = phoneNumber;
		this.relativeId = relativeId;
		this.imei = imei;
		this.type = messageType;
	}

	public AllNotifyBean getSystemNotify() {
		// Differs from getSchoolNotify only in the service path; both are parsed into an
		// AllNotifyBean by the same parser call as getAllNotify.
		httpUrlStr = url + "ServiceInfoWebservice/getSystemNotify?Phone="
				+ phoneNumber + "&RelativeId=" + relativeId + "&Status=" + type
				+ "&DeviceToken=" + imei;
		if (MyApplication.isDebug) {
			Log.e("getSystemNotify", httpUrlStr);
		}

		return sax_service.onGetAllNotify(httpUrlStr);
	}

	/**
	 * 获取最新学校通知接口*************************************************************************************************************************
	 */
	public void setSchoolNotifyParams(String phoneNumber, int relativeId,
			int messageType, String imei) {
		this.phoneNumber = phoneNumber;
		this.relativeId = relativeId;
		this.imei = imei;
		this.type = messageType;
	}

	public AllNotifyBean getSchoolNotify() {
		// Same query layout as getSystemNotify, with relativeId and the shared type sent as
		// RelativeId and Status.
		httpUrlStr = url + "ServiceInfoWebservice/getSchoolNotify?Phone="
				+ phoneNumber + "&RelativeId=" + relativeId + "&Status=" + type
				+ "&DeviceToken=" + imei;
		if (MyApplication.isDebug) {
			Log.e("getSchoolNotify", httpUrlStr);
		}

		return sax_service.onGetAllNotify(httpUrlStr);
	}

	/**
	 * 获取最新班级通知接口*************************************************************************************************************************
	 */
	public void setClassNotifyParams(String phoneNumber, int relativeId,
			String imei) {
		// Leaves type alone because the class-notify query has no status parameter.
		this.phoneNumber = phoneNumber;
		this.relativeId = relativeId;
		this.imei = imei;
	}

	public AllNotifyBean getClassNotify() {
		// Sends only Phone, RelativeId and DeviceToken; it is parsed by the same notify parser as
		// the system and school variants.
		httpUrlStr = url + "ServiceInfoWebservice/getClassNotify?Phone="
				+ phoneNumber + "&RelativeId=" + relativeId + "&DeviceToken="
				+ imei;
		if (MyApplication.isDebug) {
			Log.e("getClassNotify", httpUrlStr);
		}
		return sax_service.onGetAllNotify(httpUrlStr);
	}

	/**
	 * 获取所有班级成员的私信（收信／发信）详情接口*************************************************************************************************************************
	 */
	public void setPersonLetterParams(int classId, String phoneNumber,
			int type, String imei) {
		// Here type holds the teacherOrStu value that getPersonLetter sends.
		this.classId = classId;
		this.phoneNumber = phoneNumber;
		this.type = type;
		this.imei = imei;
	}

	public ClassContactorsBean getPersonLetter() {
		// Calls getPersonLetter2; the shared type field fills teacherOrStu, unlike
		// getPersonLetterFromPatriarch, which uses its own field.
		httpUrlStr = url + "ServiceInfoWebservice/getPersonLetter2?ClassId="
				+ this.classId + "&Phone=" + this.phoneNumber
				+ "&teacherOrStu=" + this.type + "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getPersonLetter", httpUrlStr);
		}
		return sax_service.onGetPersonLetter(httpUrlStr);
	}

	/**
	 * 获取两个人之间的所有私信内容（根据类型：1，发信 2，收信）接口*************************************************************************************************************************
	 */
	public void setPersonDetailLetterParams(String phoneNumber,
			String toPhone, int classId, int relativeId, String imei) {
		// toPhone and classId set here are also read by getSendLetter and the chat getters.
		this.phoneNumber = phoneNumber;
		this.toPhone = toPhone;
		this.classId = classId;
		this.relativeId = relativeId;
		this.imei = imei;
	}

	public PersonDetailLettersBean getPersonDetailLetter() {
		// Fills FromPhone from phoneNumber and ToPhone from toPhone, neither encoded. RelativeId
		// is passed through as set.
		httpUrlStr = url + "ServiceInfoWebservice/getMyLetter?FromPhone="
				+ this.phoneNumber + "&ToPhone=" + this.toPhone + "&ClassId="
				+ this.classId + "&RelativeId=" + relativeId + "&DeviceToken="
				+ this.imei;
		if (MyApplication.isDebug) {
			Log.e("getPersonDetailLetter", httpUrlStr);
		}
		return sax_service.onGetPersonDetailLetter(httpUrlStr);
	}

	/**
	 * 获取家长发来的班级私信接口*************************************************************************************************************************
	 */
	public void setPersonLetterFromPatriarchParams(int classId,
			String phoneNumber, int teacherOrStu, String sessionId, String imei) {
		// Stores teacherOrStu in its dedicated field rather than type, so this call does not
		// disturb the shared type value.
		this.classId = classId;
		this.phoneNumber = phoneNumber;
		this.teacherOrStu = teacherOrStu;
		this.imei = imei;
	}

	public ClassContactorsBean getPersonLetterFromPatriarch() {
		// Calls getPersonLetter (without the 2 suffix) and parses the reply with the same parser
		// as getPersonLetter.
		httpUrlStr = url + "ServiceInfoWebservice/getPersonLetter?ClassId="
				+ this.classId + "&Phone=" + this.phoneNumber
				+ "&teacherOrStu=" + this.teacherOrStu + "&DeviceToken="
				+ this.imei;
		if (MyApplication.isDebug) {
			Log.e("getPersonLetterFromPatriarch", httpUrlStr);
		}
		return sax_service.onGetPersonLetter(httpUrlStr);
	}

	/**
	 * 教师端修改个人信息接口*************************************************************************************************************************
	 */
	public void setModifyUserInfoParams(String phoneNumber, String newPhone,
			String address, String imei) {
		// phoneNumber is the current number used to identify the user; newPhone and address are
		// the values to store.
		this.phoneNumber = phoneNumber;
		this.newPhone = newPhone;
		this.address = address;
		this.imei = imei;
	}

	public XmlReturnBean getModifyUserInfo() {
		// NewPhone and Address are URL-encoded, while the identifying Phone is appended raw.
		httpUrlStr = url + "PersonalManageWebService/modifyInfo?Phone="
				+ this.phoneNumber + "&NewPhone="
				+ LanUtil.encodeChineseStrInUrl(this.newPhone, "UTF-8") + "&Address="
				+ LanUtil.encodeChineseStrInUrl(this.address, "UTF-8")
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getModifyUserInfo", httpUrlStr);
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 教师端修改个人密码接口*************************************************************************************************************************
	 */
	public void setModifyPwdParams(String loginAccount, String loginPassword,
			String newPassword, String imei) {
		// Reuses loginAccount and loginPassword, so it overwrites any values kept from
		// setLoginParams.
		this.loginAccount = loginAccount;
		this.loginPassword = loginPassword;
		this.imei = imei;
		this.newPassword = newPassword;
	}

	public XmlReturnBean getModifyPassword() {
		// Both password values are UTF-8 encoded, while UserName is appended unencoded.
		httpUrlStr = url + "PersonalManageWebService/reqModifyPwd?UserName="
				+ this.loginAccount
				+ "&PassWord=" + LanUtil.encodeChineseStrInUrl(this.loginPassword, "UTF-8")
				+ "&NewPassWord=" + LanUtil.encodeChineseStrInUrl(this.newPassword, "UTF-8")
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			// Chains two replacements so both the old and the new password segments appear as
			// asterisks in the debug log; each search string is built with the same encoding used
			// in the URL.
			Log.e("getModifyPassword", httpUrlStr
					.replace("&PassWord=" + LanUtil.encodeChineseStrInUrl(this.loginPassword, "UTF-8"), "&PassWord=***")
					.replace("&NewPassWord=" + LanUtil.encodeChineseStrInUrl(this.newPassword, "UTF-8"), "&NewPassWord=***"));
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 获取家庭作业通知接口*************************************************************************************************************************
	 */
	public void setHomeWorkDetailParams(String phoneNumber, int relativeId,
			String imei) {
		// Same three fields as setClassNotifyParams, but paired with the homework-detail endpoint.
		this.phoneNumber = phoneNumber;
		this.relativeId = relativeId;
		this.imei = imei;
	}

	public HomeWorkDetailBean getHomeWorkDetail() {
		// Built from phoneNumber, relativeId and imei and parsed into a HomeWorkDetailBean.
		httpUrlStr = url + "ServiceInfoWebservice/getHomeWorkDetail?Phone="
				+ this.phoneNumber + "&RelativeId=" + this.relativeId
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getHomeWorkDetail", httpUrlStr);
		}
		return sax_service.getHomeWorkDetail(httpUrlStr);
	}

	/**
	 * 教师端发送班级私信接口*************************************************************************************************************************
	 */
	public void setSendLetterParams(String phoneNumber, String toPhone,
			String title, String content, int type, int classId, String imei) {
		// Fills seven shared fields; type becomes the OptionFlg value of
		// sendPersonLetterBySelectClass.
		this.phoneNumber = phoneNumber;
		this.toPhone = toPhone;
		this.title = title;
		this.content = content;
		this.type = type;
		this.classId = classId;
		this.imei = imei;
	}

	public XmlReturnBean getSendLetter() {
		// toPhone goes into ToPhoneArray unencoded, so any separator the caller uses between
		// numbers reaches the URL as is. Only Title and Content are encoded.
		httpUrlStr = url
				+ "ServiceInfoWebservice/sendPersonLetterBySelectClass?FromPhone="
				+ this.phoneNumber + "&ToPhoneArray=" + this.toPhone + "&Title="
				+ LanUtil.encodeChineseStrInUrl(this.title, "UTF-8")
				+ "&Content="
				+ LanUtil.encodeChineseStrInUrl(this.content, "UTF-8")
				+ "&OptionFlg=" + this.type + "&ClassId=" + this.classId
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getSendLetter", httpUrlStr);
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 版本信息比较接口*************************************************************************************************************************
	 */

	public void setCompareVersionParams(String curVersion, int type, String imei) {
		// Overwrites curVersion, type and imei, which getLoginResult also reads.
		this.curVersion = curVersion;
		this.type = type;
		this.imei = imei;
	}

	public CompareVersionResutltBean getCompareVersion() {
		// Adds a fixed VersionType value after the caller's version, type and device token.
		httpUrlStr = url
				+ "ServiceInfoWebservice/versionCompare?CurrVersion="
				+ this.curVersion + "&Type=" + this.type + "&DeviceToken="
				+ this.imei + "&VersionType=2";
		if (MyApplication.isDebug) {
			Log.e("getCompareVersion", httpUrlStr);
		}
		return sax_service.getCompareVersionResult(httpUrlStr);
	}

	/**
	 * 获取服务器IP/端口*************************************************************************************************************************
	 */

	public void setSeverIPParams(String loginAccount) {
		// Sets only loginAccount; no other field is needed by getSeverIP.
		this.loginAccount = loginAccount;
	}

	public SeverIPBean getSeverIP() {
		// Starts from main_url rather than url, so it works before setUrl has been called; the
		// user name is UTF-8 encoded.
		httpUrlStr = main_url + "LoginWebservice/reqGetSchoolIPAddr?UserName="
				+ LanUtil.encodeChineseStrInUrl(this.loginAccount, "UTF-8");
		if (MyApplication.isDebug) {
			Log.e("getSeverIP", httpUrlStr);
		}
		return sax_service.getSeverIPResult(httpUrlStr);
	}

	/**
	 * 获取验证码*************************************************************************************************************************
	 */
	public void setVerificationCodeParams(String loginAccount,
			String phoneNumber, String imei) {
		this.loginAccount = loginAccount;
		this.phoneNumber = phoneNumber;
		this.imei = imei;
	}

	public VerificationCodeBean getVerificationCode() {
		// Encodes Phone but sends UserName raw; the result is parsed into a VerificationCodeBean.
		httpUrlStr = url + "LoginWebservice/reqVerificationCode?UserName="
				+ this.loginAccount + "&Phone="
				+ LanUtil.encodeChineseStrInUrl(this.phoneNumber, "UTF-8")
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getSeverIP", httpUrlStr);
		}
		return sax_service.getVerificationCodeResult(httpUrlStr);
	}

	/**
	 * 提交手机绑定*************************************************************************************************************************
	 */
	public void setPhoneBindingParams(String loginAccount, String phoneNumber,
			int type) {
		// Uses type for the binding Type parameter; imei is not touched because this request sends
		// no device token.
		this.loginAccount = loginAccount;
		this.phoneNumber = phoneNumber;
		this.type = type;
	}

	public XmlReturnBean getPhoneBinding() {
		// The only request besides getTime and getSeverIP that sends no DeviceToken.
		httpUrlStr = url + "LoginWebservice/reqPhoneBind?UserName="
				+ this.loginAccount + "&Phone="
				+ LanUtil.encodeChineseStrInUrl(this.phoneNumber, "UTF-8") + "&Type="
				+ this.type;
		if (MyApplication.isDebug) {
			Log.e("getPhoneBinding", httpUrlStr);
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 忘记密码*************************************************************************************************************************
	 */
	public void setForgetPasswordParams(String phoneNumber, String imei) {
		this.phoneNumber = phoneNumber;
		this.imei = imei;
	}

	public XmlReturnBean getForgetPassword() {
		// Needs setForgetPasswordParams; the phone number is UTF-8 encoded before it is appended.
		httpUrlStr = url + "LoginWebservice/reqForgetPwd?Phone=" + LanUtil.encodeChineseStrInUrl(this.phoneNumber, "UTF-8")+"&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getForgetPassword", httpUrlStr);
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 信息回执*************************************************************************************************************************
	 */
	public void setInfomationReceipt(String loginAccount, int messageId,
			int type, String imei) {
		// messageId has its own field here, unlike setMessageAuditingParams, which stores its
		// message id in relativeId.
		this.loginAccount = loginAccount;
		this.imei = imei;
		this.messageId = messageId;
		this.type = type;
	}

	public XmlReturnBean getInfomationReceipt() {
		// Sends the shared type as TypeStruts alongside the message id.
		httpUrlStr = url + "ServiceInfoWebservice/reqInformationReceipt?UserName="
				+ this.loginAccount + "&Messageid=" + this.messageId
				+ "&TypeStruts=" + this.type + "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getInfomationReceipt", httpUrlStr);
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 当前信息*************************************************************************************************************************
	 */
	public void setDoingNowParams(String loginAccount, int day, int type,
			String imei) {
		// day has its own field and is sent as Status; type is sent as TypeStruts.
		this.loginAccount = loginAccount;
		this.type = type;
		this.imei = imei;
		this.day = day;
	}

	public CurriculumListBean getDoingNow() {
		// For example, day 1 and type 2 give Status=1&TypeStruts=2 in the query.
		httpUrlStr = url + "ServiceInfoWebservice/reqCoursesAndDoing?Username="
				+ this.loginAccount + "&Status=" + this.day + "&TypeStruts="
				+ this.type + "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getDoingNow", httpUrlStr);
		}
		return sax_service.getDoingNowResult(httpUrlStr);
	}

	/**
	 * 老师请求审核*************************************************************************************************************************
	 */
	public void setMessageAuditingParams(String loginAccount, int messageId,
			String checkMessage, int status, String imei) {
		// messageId is kept in relativeId and status in type, not in the status field; any setter
		// run between this and getMessageAuditing that touches those fields changes what is sent.
		this.loginAccount = loginAccount;
		this.imei = imei;
		this.checkMessage = checkMessage;
		this.relativeId = messageId;
		this.type = status;
	}

	public XmlReturnBean getMessageAuditing() {
		// Reads the message id back from relativeId and the status from type, sent as Messageid
		// and Stauts; only CheckMessage is encoded.
		httpUrlStr = url + "ServiceInfoWebservice/reqAudit?Messageid="
				+ this.relativeId + "&Username=" + this.loginAccount
				+ "&CheckMessage="
				+ LanUtil.encodeChineseStrInUrl(this.checkMessage, "UTF-8")
				+ "&Stauts=" + this.type + "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getMessageAuditing", httpUrlStr);
		}
		return sax_service.getDoingNowResult(httpUrlStr);
	}

	/**
	 * 获取待审核的信息*************************************************************************************************************************
	 */
	public void setAuditingInformationsParams(String loginAccount,
			int relativeId, String imei) {
		// Reuses relativeId, here meaning the starting point for pending-audit items passed to
		// reqAuditInformation.
		this.loginAccount = loginAccount;
		this.imei = imei;
		this.relativeId = relativeId;
	}

	public AuditingInfosBean getAuditingInformations() {
		// Sends Username, RelativeId and DeviceToken, and parses the reply into an
		// AuditingInfosBean.
		httpUrlStr = url + "ServiceInfoWebservice/reqAuditInformation?Username="
				+ this.loginAccount + "&RelativeId=" + this.relativeId + "&DeviceToken="+this.imei;
		if (MyApplication.isDebug) {
			Log.e("getAuditingInformations", httpUrlStr);
		}
		return sax_service.getAuditingInformationsResult(httpUrlStr);
	}

	/**
	 * 老师通讯录*************************************************************************************************************************
	 */
	public void setContactorsParams(String loginAccount, int statusType,
			String imei) {
		// statusType goes into the shared type field and is sent as StatusType.
		this.loginAccount = loginAccount;
		this.imei = imei;
		this.type = statusType;
	}

	public AllContactorsBean getAllContactors() {
		// The account stored in loginAccount is sent under the Phone query name.
		httpUrlStr = url + "ServiceInfoWebservice/getBooksDetailNoGrade?Phone="
				+ this.loginAccount + "&StatusType=" + this.type
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getAllContactors", httpUrlStr);
		}
		return sax_service.getAllContactorsResult(httpUrlStr);
	}

	/**
	 * 获取最近联系人*************************************************************************************************************************
	 */
	public void setRecentlyContactorsParams(String loginAccount, String imei) {
		// Needs only account and device token; type and relativeId are not sent by this request.
		this.loginAccount = loginAccount;
		this.imei = imei;
	}

	public PersonLettersBean getRecentlyContactors() {
		// Calls getHistoryNotify with the account as Phone, and the reply is parsed into a
		// PersonLettersBean.
		httpUrlStr = url + "ServiceInfoWebservice/getHistoryNotify?Phone="
				+ this.loginAccount + "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getRecentlyContact", httpUrlStr);
		}
		return sax_service.getRecentlyContactorsResult(httpUrlStr);
	}

	/**
	 * 老师发送群聊信息*************************************************************************************************************************
	 */
	public void setContactChatSendGroupParams(String phoneNumber,
			String toPhone, String content, String imei) {
		// Overwrites phoneNumber, toPhone and content, which the letter and notify getters also
		// read.
		this.phoneNumber = phoneNumber;
		this.toPhone = toPhone;
		this.content = content;
		this.imei = imei;
	}

	public XmlReturnBean getContactChatSendGroup() {
		// Calls the group chat endpoint p2gChat; only Content is encoded, while the sender and
		// receiver numbers are sent raw.
		httpUrlStr = url + "ServiceInfoWebservice/p2gChat?SenderPhone="
				+ this.phoneNumber + "&ReceivePhone=" + this.toPhone
				+ "&Content="
				+ LanUtil.encodeChineseStrInUrl(this.content, "UTF-8")
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getContactChatSendGroup", httpUrlStr);
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 
	 * 老师发送班级通知
	 */
	public void setSendClassNotifyParams(String loginAccount, String title,
			String content, int stratus, int ReceiptStatus, String token,
			String classNum) {
		// stratus goes into type and is sent as OptionFlg; ReceiptStatus goes into the separate
		// status field; token fills imei.
		this.loginAccount = loginAccount;
		this.title = title;
		this.content = content;
		this.type = stratus;
		status=ReceiptStatus;
		this.classNum = classNum;
		this.imei = token;
	}

	public XmlReturnBean getSendClassNotify() {
		// Title and Content are encoded; classNum is appended raw as ClassNum.
		httpUrlStr = url + "ServiceInfoWebservice/sendClassNotify?Phone="
				+ this.loginAccount + "&Title="
				+ LanUtil.encodeChineseStrInUrl(this.title, "UTF-8")
				+ "&Content="
				+ LanUtil.encodeChineseStrInUrl(this.content, "UTF-8")
				+ "&OptionFlg=" + this.type + "&ReceiptStatus="+this.status+"&ClassNum="
				+ this.classNum + "&DeviceToken=" + this.imei;
		// Unlike the other requests, this one is logged whether or not MyApplication.isDebug is
		// set.
		Log.e("getSendClassNotify", httpUrlStr);
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 老师端私信接口*************************************************************************************************************************
	 */
	public void setChatParams(String account, String toAccount, String content,
			String deviceCode) {
		// Stores the sender in loginAccount, not phoneNumber, so getChatResult reads a different
		// field from getContactChatSendGroup.
		this.loginAccount = account;
		this.toPhone = toAccount;
		this.content = content;
		this.imei = deviceCode;
	}

	public XmlReturnBean getChatResult() {
		// Calls the one-to-one endpoint p2pChat with the same query layout as the group chat
		// request.
		httpUrlStr = url + "ServiceInfoWebservice/p2pChat?SenderPhone="
				+ this.loginAccount + "&ReceivePhone=" + this.toPhone
				+ "&Content="
				+ LanUtil.encodeChineseStrInUrl(this.content, "UTF-8")
				+ "&DeviceToken=" + this.imei;
		if (MyApplication.isDebug) {
			Log.e("getChatResult", httpUrlStr);
		}
		return sax_service.getXmlBaseReturn(httpUrlStr);
	}

	/**
	 * 获取老师和家长的聊天内容*************************************************************************************************************************
	 */
	public void setGetChatContentParams(String account, String toAccount,
			int relativeId, String deviceCode) {
		// Fills loginAccount, toPhone, relativeId and imei for getChatContentResult.
		this.loginAccount = account;
		this.toPhone = toAccount;
		this.relativeId = relativeId;
		this.imei = deviceCode;
	}

	public PersonDetailLettersBean getChatContentResult() {
		// Calls getP2PChat and parses the reply with the same parser as getPersonDetailLetter, so
		// both return a PersonDetailLettersBean.
		httpUrlStr = url + "ServiceInfoWebservice/getP2PChat?FromPhone="
				+ this.loginAccount + "&ToPhone=" + this.toPhone
				+ "&RelativeId=" + this.relativeId + "&DeviceToken="
				+ this.imei;
		if (MyApplication.isDebug) {
			Log.e("getPersonDetailLetter", httpUrlStr);
		}
		return sax_service.onGetPersonDetailLetter(httpUrlStr);
	}
	
}
