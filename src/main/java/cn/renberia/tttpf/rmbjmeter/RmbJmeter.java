/*
 * Runs an RMB request as a JMeter Java sampler. JMeter reads parameter names and defaults from
 * getDefaultParameters, calls setupTest once to point system properties at the configuration path,
 * and then calls runTest for each sample. runTest reads the parameters, generates two sequence
 * numbers with genSysOrder, and passes everything to sendAndRecvMessage. That method builds the
 * message through genMessage, then either sends it and waits for the reply or publishes it without
 * waiting. Its boolean result becomes the sample's success flag, and request and response text are
 * written into the same SampleResult.
 */
package cn.renberia.tttpf.rmbjmeter;

import cn.renberia.rmb.api.RMB;
import cn.renberia.rmb.api.Request;
import cn.renberia.rmb.api.Response;
import cn.renberia.rmb.api.Util;
import cn.renberia.rmb.destination.Destination;
import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Message;
import cn.renberia.rmb.message.Ret;
import cn.renberia.rmb.message.SysHeader;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

public class RmbJmeter extends AbstractJavaSamplerClient implements Serializable {
	private static Log logger = LogFactory.getLog(RmbJmeter.class);
	/**
	 * Passed as the source system id of every message that runTest sends.
	 */
	private static String sourceSysId = "3998";
	public String transName;

	/**
	 * 发送rmb请求设置的参数
	 */
	// 线程号
	static final String THREAD_NUM = "threadNum";
	// 交易名称
	static final String TRANS_NAME = "transName";
	// 配置文件路径
	static final String RMB_CONFPATH = "rmbConfPath";
	// 全局流水号
	static final String BIZ_SEQ_NO = "bizSeqNo";
	// 消费流水号
	static final String CONSUMER_SEQ_NO = "consumerSeqNo";
	// 目的机房
	static final String TARGET_DCN = "targetDCN";
	// 服务ID
	static final String SERVICE_ID = "serviceId";
	// 使用场景
	static final String SCENARIO = "scenario";
	// 是否异步
	static final String IS_ASYNC = "isAsync";
	// rmb报文
	static final String RMB_BODY = "rmbBody";
	// 同步调用超时时间
	static final String RMB_TIMEOUT = "rmbTimeout";
	// 校验返回值的关键字
	static final String RESP_CHK_WORD = "checkRespKeyWord";

	/**
	 * Formats the current local date as eight digits in year, month, day order; it is the prefix
	 * of every id built by genSysOrder.
	 */
	public static String getDateNum() throws ParseException {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/**
	 * Delegates with an offset of zero; runTest calls both overloads to get its two ids.
	 */
	public static String genSysOrder(Long threadnum) throws Exception {
		return genSysOrder(threadnum, 0L);
	}

	/**
	 * Builds the id as 8 date digits, threadnum zero-padded to 4, the fixed "3999", the last 7
	 * digits of the epoch milliseconds zero-padded to 7, and the last 9 digits of nanoTime
	 * zero-padded to 9. For threadnum 1 the middle reads 00013999, and the id is 32 characters
	 * long. A threadnum above 9999 widens its field and lengthens the id.
	 */
	public static String genSysOrder(Long threadnum, Long off) throws Exception {
		String nowDate = getDateNum();
		String sysNo = "3999";
		Long millis = System.currentTimeMillis() % 10000000L;
		Long nanos = System.nanoTime() % 1000000000L;

		return String.format("%s%04d%s%07d%09d", nowDate, threadnum, sysNo, millis, nanos);
	}

	/**
	 * Picks the destination kind from sync: an event destination for asynchronous publishing, or a
	 * regular destination for request and reply. The app header is left empty.
	 */
	public static Message genMessage(String globalTransId, String sysCallTransId, String sourceSysId, String targetDCN,
			String serviceId, String scenario, String content, boolean sync) {
		// 设置报文头部
		SysHeader msgHeader = Util.createSysHeader(globalTransId, sysCallTransId, sourceSysId);
		// Set destination
		Destination destination = null;
		if (!sync) {
			destination = Util.createEventDestination(serviceId, targetDCN, scenario);
		} else {
			destination = Util.createDestination(serviceId, targetDCN, scenario);
		}

		AppHeader appHeader = new AppHeader();

		return Util.createMessage(msgHeader, appHeader, destination, content);
	}

	/**
	 * Returns whether the sample counts as successful. Synchronous mode waits up to 5000 ms for a
	 * reply. Asynchronous mode publishes and returns true with no reply check. The ids and body
	 * are recorded as sampler data before sending, so they are shown even when the send throws.
	 */
	public static boolean sendAndRecvMessage(SampleResult sr, String checkRespKeyWord, String globalTransId,
			String sysCallTransId, String sourceSysId, String targetDCN, String serviceId, String scenario,
			String content, boolean sync) throws Throwable {
		sr.setSamplerData(String.format(
				"bizSeqNo=%s consumerSeqNo=%s sourceSysId=%s targetDCN=%s serviceId= %s scenario=%s\r\n\r\n%s",
				globalTransId, sysCallTransId, sourceSysId, targetDCN, serviceId, scenario, content));

		Message sMessage = genMessage(globalTransId, sysCallTransId, sourceSysId, targetDCN, serviceId, scenario,
				content, sync);

		// 同步调用超时时间（毫秒）
		long timeout = 5000;
		if (sync) {
			Request simpleRequest = Util.createRequest(sMessage, timeout);
			Response response = RMB.sendRequest(simpleRequest);

			String errCode = response.getErrCode();

			// The error code RMB0001 is handled as the timeout case: the sample fails and no
			// response data or headers are recorded.
			if ("RMB0001".equals(errCode)) {
				sr.setResponseMessage(String.format("RMB 超时，同步请求指定时间内没有收到应答 %d 毫秒", timeout));
				return false;
			} else {

				Message retMessage = response.getMessage();

				AppHeader appHeader = retMessage.getAppHeader();
				String respHeadStatus = appHeader.getRetStatus();
				String respHeadRetCode = "";
				String respHeadRetMsg = "";
				// Joins each return code that is neither null nor the text "null" with "|", and
				// joins its message the same way. For codes E1 and E2 the header reads
				// respHeadRetCode=E1|E2.
				if (appHeader.getRetList() != null) {
				for (Ret ret : appHeader.getRetList()) {
					if (ret.getCode() != null && !"null".equals(ret.getCode())) {
						if ("".equals(respHeadRetCode)) {
							respHeadRetCode = ret.getCode();
							respHeadRetMsg = ret.getMsg();
						} else {
							respHeadRetCode = respHeadRetCode + "|" + ret.getCode();
							respHeadRetMsg = respHeadRetMsg + "|" + ret.getMsg();
						}
					}
				}
				}
				// 统计的响应头值
				sr.setResponseHeaders(String.format("respHeadStatus=%s respHeadRetCode=%s respHeadRetMsg=%s",
						respHeadStatus, respHeadRetCode, respHeadRetMsg));
				sr.setResponseData(
						String.format("respHeadStatus=%s respHeadRetCode=%s respHeadRetMsg=%s\r\n\r\n%s", respHeadStatus,
								respHeadRetCode, respHeadRetMsg, response.getMessage().getContent()),
						"UTF8");

				// A null, empty or "ignore" keyword (any case) skips the check and passes.
				// "rmbheader" passes only when the header status is exactly S. Any other word
				// passes when it occurs as a substring of the reply content.
				if (null != checkRespKeyWord && !"".equals(checkRespKeyWord)
						&& !"ignore".equalsIgnoreCase(checkRespKeyWord)) {
					if ("rmbheader".equalsIgnoreCase(checkRespKeyWord)) {
						sr.setResponseMessage("发送成功，checkRespKeyWord [rmbheader]");
						return "S".equals(respHeadStatus);
					} else {
						sr.setResponseMessage(String.format("发送成功，checkRespKeyWord [%s]", checkRespKeyWord));
						String respContent = retMessage.getContent();
						return respContent.indexOf(checkRespKeyWord) != -1;
					}
				} else {
					sr.setResponseMessage("发送成功，未设置 checkRespKeyWord");
					return true;
				}
			}
		} else {
			RMB.publish(sMessage);
			sr.setResponseMessage("异步请求已发送，此信息为测试工具增加");
			return true;
		}

	}

	/**
	 * 功能描述: 设置jmeter的参数
	 */
	public Arguments getDefaultParameters() {
		// These defaults appear in the JMeter GUI. threadNum uses the __threadNum function so each
		// JMeter thread supplies its own number, and checkRespKeyWord defaults to the header
		// status check.
		Arguments params = new Arguments();
		// 线程号
		params.addArgument(THREAD_NUM, "${__threadNum}");
		// Rmb环境配置文件client.conf和router.conf路径
		params.addArgument(RMB_CONFPATH, "");
		// 目的机房
		params.addArgument(TARGET_DCN, "");
		// 服务ID
		params.addArgument(SERVICE_ID, "");
		// 使用场景
		params.addArgument(SCENARIO, "");
		// 是否异步，"0"为同步
		params.addArgument(IS_ASYNC, "0");
		// rmb报文
		params.addArgument(RMB_BODY, "", "");
		// 验证返回是否包含关键字，如果为空返回true,如果为"rmbheader"则判断rmb返回头里的retStatus是否为"S"
		params.addArgument(RESP_CHK_WORD, "rmbheader");
		return params;
	}

	/**
	 * 测试开始
	 *
	 * @param context
	 */
	public void setupTest(JavaSamplerContext context) {
		// 初始化环境配置文件
		System.setProperty("confPath", context.getParameter(RMB_CONFPATH));
		// Both properties get the same path; setupTest runs before runTest, so they are set before
		// the first message is built.
		System.setProperty("CLASSPATH", context.getParameter(RMB_CONFPATH));
	}

	/**
	 * 执行测试案例
	 *
	 * @param  context
	 * @return 样本结果
	 */
	public SampleResult runTest(JavaSamplerContext context) {
		// 获取RMB参数
		String targetDCN = context.getParameter(TARGET_DCN);
		String serviceId = context.getParameter(SERVICE_ID);
		String scenario = context.getParameter(SCENARIO);
		// Only the exact string "0" selects synchronous request and reply; any other value
		// publishes asynchronously.
		boolean sync = context.getParameter(IS_ASYNC).equals("0");
		String content = context.getParameter(RMB_BODY);
		String checkRespKeyWord = context.getParameter(RESP_CHK_WORD);
		// 创建样本结果对象
		SampleResult sr = new SampleResult();
		try {
			// A non-numeric threadNum throws NumberFormatException here and is reported through
			// the catch below.
			Long threadNum = Long.parseLong(context.getParameter(THREAD_NUM));

			// 开始统计响应时间
			sr.sampleStart();

			// Timing has already started, so the measured time covers building both ids and the
			// message as well as the send.
			String globalTransId = genSysOrder(threadNum);
			String sysCallTransId = genSysOrder(threadNum, 1L);
			boolean result = sendAndRecvMessage(sr, checkRespKeyWord, globalTransId, sysCallTransId, sourceSysId,
					targetDCN, serviceId, scenario, content, sync);

			sr.setSuccessful(result);
		} catch (Throwable e) {
			sr.setSuccessful(false);
			e.printStackTrace();
			sr.setResponseMessage("发送RMB请求发生异常: " + e.getMessage());
			return sr;
		} finally {
			// 结束统计响应时间标志
			sr.sampleEnd();
		}
		return sr;
	}

	/**
	 * 测试结束
	 *
	 * @param context
	 */
	public void teardownTest(JavaSamplerContext context) {
	}

	/**
	 * Runs one synchronous sample outside JMeter with fixed parameters, calling setupTest before
	 * runTest as JMeter does; the returned SampleResult is not used.
	 */
	public static void main(String[] args) throws IOException {
		try {
			Arguments params = new Arguments();
			params.addArgument("threadNum", "1");
			params.addArgument("transName", "testAA");
			// rmb环境配置文件client.conf和router.conf路径
			params.addArgument("rmbConfPath", "d:\\A");
			// 目的机房
			params.addArgument("targetDCN", "A00");
			// 服务ID
			params.addArgument("serviceId", "09300001");
			// 使用场景
			params.addArgument("scenario", "02");
			// 是否异步，"0"为同步
			params.addArgument("isAsync", "0");
			// rmb报文
			params.addArgument("rmbBody",
					"{\\\"queryType\\\": \\\"004\\\", \\\"productAcct\\\": \\\"6200000000000000001\\\" }");
			// 验证返回是否包含关键字
			params.addArgument("checkRespKeyWord", "rmbheader");
			JavaSamplerContext context = new JavaSamplerContext(params);
			RmbJmeter rmbJmeter = new RmbJmeter();

			rmbJmeter.setupTest(context);

			rmbJmeter.runTest(context);

		} catch (Exception e) {
			e.printStackTrace();

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
}
