/*
 * Starts the library in fresh ApplicationContextRunner contexts built from a host configuration
 * with auto-configuration enabled. Property values then probe the enabled switch, the log
 * datasource and its encrypted password, the pointcut, and the SQL condition. The recording test
 * reads the H2 table over plain JDBC after its context has closed, which works only because the
 * database outlives the context.
 */
package com.drarenor.app.log.operation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.drarenor.app.host.HostBeansConfiguration;
import com.drarenor.app.log.operation.autoconfigure.condition.DWLogOperationSqlCondition;
import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.example.ExampleApplication.GreetingService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import com.zaxxer.hikari.HikariDataSource;

/** Loads the library as a host application does: through auto-configuration and its registration file. */
class DWLogOperationAutoConfigurationTest {

	/**
	 * Supplies the host beans the library depends on and the service that the pointcut tests wrap.
	 */
	@Configuration
	@EnableAutoConfiguration
	@Import({ HostBeansConfiguration.class, GreetingService.class })
	static class HostApplication {
		// Registered only when DWLogOperationSqlCondition matches, so the bean's presence shows
		// the condition's result.
		@Bean
		@Conditional(DWLogOperationSqlCondition.class)
		String sqlLogMarker() {
			return "sql log on";
		}
	}

	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withUserConfiguration(HostApplication.class);

	/**
	 * Bean names that must all be absent when the log is enabled but no datasource url is given.
	 */
	private static final String[] LOG_BEANS = { "dw-log-operation-db-dataSource", "dw-log-operation-writer",
			"dw-log-operation-dao", "dw-log-operation-interceptor", "dw-log-operation-pointcut-advisor" };

	@Test
	void switchTurnsTheLogOnOnlyForATrueWord() {
		// Each of these words, in any letter case, must turn the log on and bind the properties
		// bean.
		for (String on : new String[] { "TRUE", "on", "Yes", "y", "t" }) {
			runner.withPropertyValues("dap.dwlog.operation.enabled=" + on)
					.run(context -> assertThat(context).hasSingleBean(DWLogOperationProperties.class));
		}
		// Any other word, and an empty value, must leave the properties unbound without failing
		// the context.
		for (String off : new String[] { "false", "maybe", "" }) {
			runner.withPropertyValues("dap.dwlog.operation.enabled=" + off)
					.run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(DWLogOperationProperties.class));
		}
		// An absent property counts as off.
		runner.run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(DWLogOperationProperties.class));
	}

	@Test
	void logDatabaseIsBuiltOnlyFromAUrlWithTheDecryptedPassword() {
		ApplicationContextRunner on = runner.withPropertyValues("dap.dwlog.operation.enabled=true");
		// Without a url, exactly one DataSource exists and none of the log beans is created.
		on.run(context -> {
			assertThat(context).hasNotFailed().hasSingleBean(DataSource.class);
			for (String name : LOG_BEANS) {
				assertThat(context).doesNotHaveBean(name);
			}
		});
		ApplicationContextRunner withUrl = on.withPropertyValues("dap.dwlog.operation.datasource.url=jdbc:h2:mem:password",
				"dap.dwlog.operation.datasource.username=sa",
				"dap.dwlog.operation.datasource.password=iNm+1MH5zTzay047FAQnak==");
		// A 16-character key gives the 16 bytes AES needs, so the pool receives the decrypted
		// password.
		withUrl.withPropertyValues("dap.dwlog.operation.datasource.password.encryption.key=0123456789abcdef")
				.run(context -> assertThat(context.getBean("dw-log-operation-db-dataSource", HikariDataSource.class)
						.getPassword()).isEqualTo("secret"));
		// A blank key leaves the configured password as written.
		withUrl.withPropertyValues("dap.dwlog.operation.datasource.password.encryption.key= ")
				.run(context -> assertThat(context.getBean("dw-log-operation-db-dataSource", HikariDataSource.class)
						.getPassword()).isEqualTo("iNm+1MH5zTzay047FAQnak=="));
		// A key that cannot decrypt the value makes the whole context fail rather than fall back
		// to the raw text.
		withUrl.withPropertyValues("dap.dwlog.operation.datasource.password.encryption.key=fedcba9876543210")
				.run(context -> assertThat(context).hasFailed());
	}

	@Test
	void recordsEachCallAndPassesItsResultOn() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
		// rows can still be read once the context is gone.
		String url = "jdbc:h2:mem:recording;DB_CLOSE_DELAY=-1";
		// Narrows the pointcut to GreetingService and creates the table from dw-log-operation.sql
		// at startup.
		runner.withPropertyValues("dap.dwlog.operation.enabled=yes", "dap.dwlog.operation.datasource.url=" + url,
				"dap.dwlog.operation.aop.pointcut.expression=execution(* " + GreetingService.class.getName() + ".*(..))",
				"spring.sql.init.mode=always", "spring.sql.init.schema-locations=classpath:dw-log-operation.sql")
				.run(context -> {
					GreetingService service = context.getBean(GreetingService.class);
					assertThat(service.greet("alice")).isEqualTo("Hello alice");
					assertThatThrownBy(() -> service.greet("")).isExactlyInstanceOf(IllegalArgumentException.class)
							.hasMessage("name is empty");
				});
		// By this point run has closed the context, and with it the writer's shutdown, so the
		// asynchronous inserts are done before the table is read.
		List<String> rows = new ArrayList<>();
		// Ordering by arguments puts [] before [alice], which fixes the order the assertion
		// compares.
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				ResultSet resultSet = connection.createStatement().executeQuery(
						"SELECT class_name, method_name, arguments, error_message FROM dw_log_operation ORDER BY arguments")) {
			while (resultSet.next()) {
				rows.add(resultSet.getString(1) + " " + resultSet.getString(2) + " " + resultSet.getString(3) + " "
						+ resultSet.getString(4));
			}
		}
		// The failed call stores the exception's toString. The successful call stores SQL NULL,
		// which reads back as the string null.
		assertThat(rows).containsExactly(
				GreetingService.class.getName() + " greet [] java.lang.IllegalArgumentException: name is empty",
				GreetingService.class.getName() + " greet [alice] null");
	}

	@Test
	void defaultPointcutWrapsTheServices() {
		// With no expression set, the default @within(Service) pointcut must still proxy the
		// @Service bean.
		runner.withPropertyValues("dap.dwlog.operation.enabled=on", "dap.dwlog.operation.datasource.url=jdbc:h2:mem:pointcut")
				.run(context -> assertThat(AopUtils.isAopProxy(context.getBean(GreetingService.class))).isTrue());
	}

	@Test
	void sqlConditionFollowsLogSqlEnabled() {
		// logSqlEnabled decides the condition on its own, without enabled, and the condition is
		// off when the property is unset.
		runner.withPropertyValues("dap.dwlog.operation.logSqlEnabled=true")
				.run(context -> assertThat(context).hasBean("sqlLogMarker"));
		runner.withPropertyValues("dap.dwlog.operation.logSqlEnabled=false")
				.run(context -> assertThat(context).doesNotHaveBean("sqlLogMarker"));
		runner.run(context -> assertThat(context).doesNotHaveBean("sqlLogMarker"));
	}

}
