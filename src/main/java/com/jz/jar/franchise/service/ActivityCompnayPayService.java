/*
 * Makes one payout per companyPay call and records it. A pay row is written first, then a signed
 * form is posted to the jz server, and the answer settles the row.
 */
package com.jz.jar.franchise.service;

import com.jz.jar.franchise.repository.ActivityCompanyPayRepository;
import com.jz.jooq.franchise.tables.records.ActivityCompanyPayRecord;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.*;
import org.springframework.web.client.RestTemplate;

@Lazy
@Service
public class ActivityCompnayPayService {

	private static final Logger logger = LoggerFactory.getLogger(ActivityCompnayPayService.class);

	@Autowired
	private ActivityCompanyPayRepository activityCompanyPayRepository;

	public int cntByActOpenType(String activityId,String openId,String type){
		return activityCompanyPayRepository.cntByActOpenType(activityId, openId, type);
	}

	// Pays one reward through the jz server: the row ends as status 1 (paid) or 2 (failed); nothing is thrown.
	public void companyPay(String jzUrl,String paySignKey,String activityId,String openId,String type,double money,String orderNo,String remark){
		String orderId = UUID.randomUUID().toString().replace("-", "");
		// The row exists with status 0 and no payment number before the remote call, so a row left
		// at 0 marks a call that never settled.
		activityCompanyPayRepository.createCompanyPay(new ActivityCompanyPayRecord(orderId, activityId, openId, type, money, orderNo, 0, null));
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		form.add("orderId", orderId);
		form.add("openId", openId);
		form.add("money", String.valueOf(money));
		form.add("remark", remark);
		// Fields go in alphabetical order with raw, unencoded values and the key last. money is
		// rendered by Double's toString here and at the form, so 2 gives 2.0 in both. The server
		// must build the same text.
		String sign = "money="+money+"&openId="+openId+"&orderId="+orderId+"&remark="+remark+"&key="+paySignKey;
		form.add("sign", DigestUtils.md5DigestAsHex(sign.getBytes(StandardCharsets.UTF_8)));
		try{
			// RestTemplate sends the map as a form and throws on a 4xx or 5xx answer, so a
			// rejected sign lands in the catch.
			String paymentNo = new RestTemplate().postForObject(jzUrl, form, String.class);
			activityCompanyPayRepository.finishCompanyPay(orderId, 1, paymentNo);
		}catch(Exception e){
			logger.error("companyPay fail orderId:"+orderId, e);
			activityCompanyPayRepository.finishCompanyPay(orderId, 2, null);
		}
	}
}
