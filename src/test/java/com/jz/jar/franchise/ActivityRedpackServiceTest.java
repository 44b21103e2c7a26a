/*
 * Runs the red-packet service end to end: a Spring context on the real database, the pay stub as a
 * child process on port 18081, and tables rebuilt before every test. The tests then assert on
 * details, ranks, uplines and pay rows.
 */
package com.jz.jar.franchise;

import static org.junit.jupiter.api.Assertions.*;

import com.jz.jar.franchise.repository.*;
import com.jz.jar.franchise.service.*;
import com.jz.jooq.franchise.Tables;
import com.jz.jooq.franchise.tables.pojos.*;

import java.net.Socket;
import java.util.List;

import org.jooq.DSLContext;
import org.junit.jupiter.api.*;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// The jobs through the example's wiring, MariaDB and the pay stand-in; settings from Example.setUp.
class ActivityRedpackServiceTest {
	static final String URL = "http://localhost:18081/", KEY = "testkey", ACT = "act1";
	static Process payServer;
	/**
	 * Built when the class loads, before start runs, so the database must already be up; the
	 * context is never closed.
	 */
	static AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Example.class);
	static ActivityRedpackService service = spring.getBean(ActivityRedpackService.class);
	static ActivityCompnayPayService pay = spring.getBean(ActivityCompnayPayService.class);
	static ActivityCompanyPayRepository payRepository = spring.getBean(ActivityCompanyPayRepository.class);

	@BeforeAll
	static void start() throws Exception{
		// Launched in single-file source mode by a path relative to the working directory, so the
		// tests must run from the project root. URL and KEY match the port and key passed here.
		payServer = new ProcessBuilder("java", "stubs/JzPayServer.java", "18081", KEY).inheritIO().start();
		for(int i = 0; ; i++){
			// Retries every 200 ms until the port accepts, and rethrows after 102 failed tries,
			// about 20 seconds.
			try(Socket socket = new Socket("localhost", 18081)){ return; }catch(Exception e){ if(i > 100) throw e; Thread.sleep(200); }
		}
	}

	@AfterAll
	static void stop(){
		payServer.destroy();
	}

	@BeforeEach
	void clear() throws Exception{
		Example.setUp(spring.getBean(DSLContext.class), ACT);
	}

	@Test
	void recordRecom(){
		service.recordRecom(URL, KEY, ACT, "carl", null);
		// Eight calls. The test expects alice referring herself and the repeated b1 to earn
		// nothing, which leaves five views for alice, while the sign-up total counts seven.
		for(String down : List.of("alice", "b1", "b2", "b3", "b4", "b5", "b1")) service.recordRecom(URL, KEY, ACT, down, "alice");
		assertEquals(7, spring.getBean(ActivityRedpackRepository.class).getRedpackSetting(ACT).getTotalSignNum());
		assertEquals("", service.getUpOpenId(ACT, "alice"));
		assertEquals(5, service.cntDetailPage(ACT, "alice", "down_view"));
		assertEquals(List.of(5), service.getRank(ACT, "down_view", 9).stream().map(ActivityRedpackRank::getNum).toList());
		// the 2nd and 4th referrals pay
		assertEquals(2, pay.cntByActOpenType(ACT, "alice", "down_view"));
		assertEquals(1.0, payRepository.getUserTotalMoney(ACT, "alice"));
	}

	@Test
	void recordBuy(){
		service.recordRecom(URL, KEY, ACT, "bob", "alice");
		// Three buys by bob. The test expects one self_buy reward for bob, while the top down_buy
		// rank counts all three.
		for(int i = 0; i < 3; i++) service.recordBuy(URL, KEY, ACT, "bob", "order"+i, "course");
		assertEquals(1, service.cntDetailPage(ACT, "bob", "self_buy"));
		assertEquals(2.0, payRepository.getUserTotalMoney(ACT, "bob"));
		assertEquals(3, service.getRank(ACT, "down_buy", 1).get(0).getNum());
		assertEquals(1, pay.cntByActOpenType(ACT, "alice", "down_buy"));
		// An activity with no settings row is expected to record nothing.
		service.recordBuy(URL, KEY, "none", "bob", "order", "course");
		assertEquals(0, service.cntDetailPage("none", "bob", "self_buy"));
	}

	@Test
	void recordForm(){
		service.recordRecom(URL, KEY, ACT, "carol", "alice");
		assertEquals("gift1", service.recordForm(URL, KEY, ACT, "carol"));
		// A second form by carol must not pay again, so each total stays at one reward.
		service.recordForm(URL, KEY, ACT, "carol");
		assertEquals(0.3, payRepository.getUserTotalMoney(ACT, "carol"));
		assertEquals(0.6, payRepository.getUserTotalMoney(ACT, "alice"));
		assertNull(service.recordForm(URL, KEY, "none", "carol"));
	}

	@Test
	void bill(){
		for(String down : List.of("b1", "b2", "b3")) service.recordRecom(URL, KEY, ACT, down, "alice");
		service.recordBuy(URL, KEY, ACT, "b1", "o", "p");
		service.recordForm(URL, KEY, ACT, "b1");
		// Newest first, and page start 1 skips b3.
		assertEquals(List.of("b2", "b1"), service.getDetailPage(ACT, "alice", "down_view", 1, 5).stream().map(ActivityRedpackDetail::getDownOpenId).toList());
		assertEquals(List.of("down_form", "down_view", "down_view", "down_view"), service.getDetailByTypes(ACT, "alice", List.of("down_form", "down_view")).stream().map(ActivityRedpackDetail::getType).toList());
	}

	@Test
	void rankAndUpline(){
		List<String> ups = List.of("bob", "alice", "bob", "carol", "alice", "bob");
		for(int i = 0; i < ups.size(); i++) service.recordRecom(URL, KEY, ACT, "d"+i, ups.get(i));
		assertEquals(List.of("bob", "alice"), service.getRank(ACT, "down_view", 2).stream().map(ActivityRedpackRank::getOpenId).toList());
		assertEquals("carol", service.getUpOpenId(ACT, "d3"));
		assertNull(service.getUpOpenId(ACT, "nobody"));
	}

	@Test
	void refusedPayout(){
		pay.companyPay(URL, "wrongkey", ACT, "alice", "down_view", 0.5, "o1", "r");
		// After setUp this is the only pay row, so fetchValue on the order id column reads its id.
		ActivityCompanyPay row = payRepository.getCompanyPayByOrderId(spring.getBean(DSLContext.class).fetchValue(Tables.ACTIVITY_COMPANY_PAY.ORDER_ID));
		assertEquals(2, row.getStatus());
		assertEquals("o1", row.getRelateOrderNo());
		// The refused attempt still counts here but adds nothing to the paid total.
		assertEquals(1, pay.cntByActOpenType(ACT, "alice", "down_view"));
		assertEquals(0.0, payRepository.getUserTotalMoney(ACT, "alice"));
	}
}
