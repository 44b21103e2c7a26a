/*
 * Handles three events in a referral red-packet activity (a new referral, a purchase and a form
 * signup) by writing detail rows and rank counters through the repository and starting payouts
 * through the pay service. Each event loads the activity's red-packet setting; without one it logs
 * and stops, though recordRecom has already stored the referral by then. A user's own reward is
 * granted only when no detail row of that type exists yet. A referrer's reward depends on counts:
 * the number of downlines for views, and the number of existing payout rows of that type for
 * purchases and signups.
 */
package com.jz.jar.franchise.service;

import com.jz.jar.franchise.repository.ActivityRedpackRepository;
import com.jz.jooq.franchise.tables.pojos.ActivityRedpackDetail;
import com.jz.jooq.franchise.tables.pojos.ActivityRedpackRank;
import com.jz.jooq.franchise.tables.pojos.ActivityTemplateRedpack;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
public class ActivityRedpackService {

	private static final Logger logger = LoggerFactory.getLogger(ActivityRedpackService.class);

	@Autowired
	private ActivityRedpackRepository activityRedpackRepository;

	@Autowired
	private ActivityCompnayPayService activityCompnayPayService;


	/**
	 * 记录一个新推荐关系，以及更新活动统计，和用户奖励
	 * @param activityId
	 * @param downOpenId
	 * @param upOpenId
	 */
	public void recordRecom(String jzUrl,String paySignKey,String activityId,String downOpenId,String upOpenId){
		// A null referrer becomes empty, so the emptiness check further down treats it as having
		// no referrer.
		if(upOpenId==null){
			upOpenId = "";
		}
		// A user who refers themselves is logged and treated as having no referrer.
		if(StringUtils.equals(downOpenId, upOpenId)){
			logger.warn("downOpenId upOpenId eq:"+downOpenId);
			upOpenId = "";
		}
		//已经记录过，忽略处理
		if(activityRedpackRepository.isRegDownId(activityId, downOpenId)){
			return;
		}
		//记录推荐关系
		activityRedpackRepository.createRecom(activityId, downOpenId, upOpenId);
		//活动累计用户 + 1
		activityRedpackRepository.increTotalSignNum(activityId, 1);

		//没有上级推荐人 则不需要 分发收益
		if(StringUtils.isEmpty(upOpenId)){
			return;
		}
		ActivityTemplateRedpack setting = activityRedpackRepository.getRedpackSetting(activityId);
		if(setting==null){
			//异常 还没设置红包相关参数
			logger.warn("setting null");
			return;
		}
		//TODO 判断送的红包 是否已经达到上限
		String type = "down_view";
		double money = 0;
		// Both values must be positive; this also keeps the modulo below from dividing by zero.
		if(setting.getViewPerNum()>0 && setting.getViewMoney()>0){
			//该上级推荐的下级人数
			int downCnts = activityRedpackRepository.cntDowns(activityId, upOpenId);
			//没达到最大送钱人数 && 已经够了下一次送钱的数量
			if(downCnts<=(setting.getViewPerNum()*setting.getViewMaxTime())
					&&(downCnts%setting.getViewPerNum()==0)){
				money = setting.getViewMoney();
			}
		}
		// A detail row is written even for a zero reward, with a null amount, so every view still
		// appears in the referrer's list and rank.
		activityRedpackRepository.createDetail(activityId, upOpenId, type, downOpenId, money>0?new BigDecimal(money):null,"");
		//刷新用户 排名数据
		activityRedpackRepository.increRank(activityId, type, upOpenId, 1);
		if(money>0){
			activityCompnayPayService.companyPay(jzUrl,paySignKey, activityId, upOpenId, type, money, "","\u53c2\u4e0e\u6d3b\u52a8\u83b7\u5f97\u597d\u53cb\u6d4f\u89c8\u7ea2\u5305");
		}

	}


	/**
	 * 记录购买动作 并更新统计数，以及收益
	 * @param activityId
	 * @param openId
	 * @param orderNo
	 * @param productName 购买产品名称（红包账单里用）
	 */
	public void recordBuy(String jzUrl,String paySignKey,String activityId,String openId,String orderNo,String productName){
		ActivityTemplateRedpack setting = activityRedpackRepository.getRedpackSetting(activityId);
		if(setting==null){
			//异常 还没设置红包相关参数
			logger.warn("setting null");
			return;
		}


		String type = "self_buy";
		double money = setting.getBuySelfMoney();
		//从未记录过
		if(activityRedpackRepository.cntDetailPage(activityId, openId, type)<=0){
			String remark = "\u8d2d\u4e70"+productName+(money>0?"\u83b7\u5f97\u7ea2\u5305":"");
			//发了 红包
			if(money>0){
				// Here the payout runs before the detail row is written, the reverse of the order
				// used for referrer rewards.
				activityCompnayPayService.companyPay(jzUrl,paySignKey,activityId, openId, type, money, orderNo,remark);
			}
			//记录了买动作
			activityRedpackRepository.createDetail(activityId, openId, type, openId, money>0?new BigDecimal(money):null,remark);
		}

		//有上级推荐人的情况下
		String upOpenId = activityRedpackRepository.getUpOpenId(activityId, openId);

		if(StringUtils.isNotEmpty(upOpenId)){
			type = "down_buy";
			money = 0;
			//没有到达最大红包奖励次数
			if(setting.getBuyRecomMoney()>0 && activityCompnayPayService.cntByActOpenType(activityId, upOpenId, type)<setting.getBuyMaxTime()){
				money = setting.getBuyRecomMoney();
			}
			activityRedpackRepository.createDetail(activityId,upOpenId,type,openId,money>0?new BigDecimal(money):null,"");
			activityRedpackRepository.increRank(activityId, type, upOpenId, 1);
			
			if(money>0){
				activityCompnayPayService.companyPay(jzUrl,paySignKey, activityId, upOpenId, type, money, "","\u53c2\u4e0e\u6d3b\u52a8\u83b7\u5f97\u597d\u53cb\u8d2d\u4e70\u7ea2\u5305");
			}
		}


	}
	
	
	/**
	 * Returns the setting's form auto gift pid, or null when the activity has no red-packet
	 * setting.
	 */
	public String recordForm(String jzUrl,String paySignKey,String activityId,String openId){
		ActivityTemplateRedpack setting = activityRedpackRepository.getRedpackSetting(activityId);
		if(setting==null){
			//异常 还没设置红包相关参数
			logger.warn("setting null");
			return null;
		}


		String type = "self_form";
		double money = setting.getFormSelfMoney();
		//从未记录过
		if(activityRedpackRepository.cntDetailPage(activityId, openId, type)<=0){
			String remark = "\u53c2\u4e0e\u6d3b\u52a8"+(money>0?"\u83b7\u5f97\u7ea2\u5305":"");
			//发了 红包
			if(money>0){
				activityCompnayPayService.companyPay(jzUrl,paySignKey,activityId, openId, type, setting.getFormSelfMoney(), "",remark);
			}
			//记录报名动作
			activityRedpackRepository.createDetail(activityId, openId, type, openId, money>0?new BigDecimal(money):null,remark);
		}

		//有上级推荐人的情况下
		String upOpenId = activityRedpackRepository.getUpOpenId(activityId, openId);

		if(StringUtils.isNotEmpty(upOpenId)){
			type = "down_form";
			money = 0;
			//没有到达最大红包奖励次数
			if(setting.getFormRecomMoney()>0 && activityCompnayPayService.cntByActOpenType(activityId, upOpenId, type)<setting.getFormMaxTime()){
				money = setting.getFormRecomMoney();
			}
			activityRedpackRepository.createDetail(activityId,upOpenId,type,openId,money>0?new BigDecimal(money):null,"");
			activityRedpackRepository.increRank(activityId, type, upOpenId, 1);
			
			if(money>0){
				activityCompnayPayService.companyPay(jzUrl,paySignKey, activityId, upOpenId, type, money, "","\u53c2\u4e0e\u6d3b\u52a8\u83b7\u5f97\u597d\u53cb\u62a5\u540d\u7ea2\u5305");
			}
		}
		// The pid is returned whether or not any reward was paid.
		return setting.getFormAutoGiftPid();

	}


	/**
	 * Passes through to the repository; recordBuy and recordForm use the same count to decide
	 * whether a self reward was already given.
	 */
	public int cntDetailPage(String activityId,String upOpenId,String type){
		return activityRedpackRepository.cntDetailPage(activityId, upOpenId, type);
	}

	public List<ActivityRedpackDetail> getDetailPage(String activityId,String upOpenId,String type,int start,int size){
		return activityRedpackRepository.getDetailPage(activityId, upOpenId, type,start,size);
	}

	public List<ActivityRedpackDetail> getDetailByTypes(String activityId,String upOpenId,Collection<String> types){
		return activityRedpackRepository.getDetailByTypes(activityId, upOpenId, types);
	}

	public List<ActivityRedpackRank> getRank(String activityId,String type,int size){
		return activityRedpackRepository.getRank(activityId, type, size);
	}
	public String getUpOpenId(String activityId,String downOpenId){
		return activityRedpackRepository.getUpOpenId(activityId, downOpenId);
	}


}
