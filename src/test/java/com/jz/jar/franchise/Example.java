/*
 * Spring configuration and demo entry point. It scans the library's packages and supplies the
 * DSLContext they autowire. setUp prepares a clean database for one activity, and main runs
 * referrals, a buy and a form against a pay server, then prints the results.
 */
package com.jz.jar.franchise;

import com.jz.jar.franchise.repository.ActivityCompanyPayRepository;
import com.jz.jar.franchise.service.ActivityRedpackService;
import com.jz.jooq.franchise.DefaultSchema;
import com.jz.jooq.franchise.tables.records.ActivityTemplateRedpackRecord;

import java.io.IOException;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.springframework.context.annotation.*;

// The library's caller: wires it with a franchiseCtx on MariaDB, then runs each red-packet job against the pay stand-in.
@Configuration
@ComponentScan("com.jz.jar.franchise")
public class Example {

	@Bean
	public DSLContext franchiseCtx(){
		return DSL.using("jdbc:mariadb://"+System.getProperty("db", "127.0.0.1:3306/test"), "root", "");
	}

	// Creates the tables from franchise.sql, empties them and writes one activity's settings.
	public static void setUp(DSLContext ctx, String activityId) throws IOException{
		// The script is split at every semicolon, so none may appear inside a string or comment.
		// It runs before each test, so its statements must tolerate tables that already exist.
		for(String sql : new String(Example.class.getResourceAsStream("/franchise.sql").readAllBytes(), "UTF-8").split(";")){
			if(!sql.isBlank()) ctx.execute(sql);
		}
		// Truncating empties every generated table and, on MariaDB, resets auto-increment
		// counters.
		for(Table<?> table : DefaultSchema.DEFAULT_SCHEMA.getTables()) ctx.truncate(table).execute();
		ctx.executeInsert(new ActivityTemplateRedpackRecord(activityId, 2, 2, 1, 1, 0.5, 2.0, 1.0, 0.3, 0.6, "gift1", 0));
	}

	public static void main(String[] args) throws IOException{
		try(AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Example.class)){
			setUp(spring.getBean(DSLContext.class), "act1");
			ActivityRedpackService service = spring.getBean(ActivityRedpackService.class);
			// These defaults match the pay stub's own defaults, port 8081 and key jzkey.
			String url = System.getProperty("jzUrl", "http://localhost:8081/"), key = System.getProperty("jzKey", "jzkey");
			for(String down : List.of("bob", "carol", "dave", "erin")) service.recordRecom(url, key, "act1", down, "alice");
			service.recordBuy(url, key, "act1", "bob", "order1", "course");
			System.out.println("gift: "+service.recordForm(url, key, "act1", "carol"));
			System.out.println("bill of alice: "+service.getDetailByTypes("act1", "alice", List.of("down_view", "down_buy", "down_form")));
			System.out.println("rank: "+service.getRank("act1", "down_view", 10));
			System.out.println("upline of bob: "+service.getUpOpenId("act1", "bob"));
			System.out.println("alice paid: "+spring.getBean(ActivityCompanyPayRepository.class).getUserTotalMoney("act1", "alice"));
		}
	}
}
