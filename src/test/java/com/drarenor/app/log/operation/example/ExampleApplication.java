/*
 * Starts a Spring Boot context configured from example.properties and greets each command-line
 * argument that does not start with --. It then closes the context so the writer finishes its
 * rows. Finally it opens the log database over plain JDBC with the same datasource properties and
 * prints every row of dw_log_operation, ordered by start time.
 */
package com.drarenor.app.log.operation.example;

import com.drarenor.app.host.HostBeansConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * A host application: greets each name given on the command line, then prints the log table. Its
 * settings are in example.properties.
 */
@SpringBootApplication
@Import(HostBeansConfiguration.class)
public class ExampleApplication {

	@Service
	public static class GreetingService {
		public String greet(String name) {
			if (name.isEmpty()) {
				throw new IllegalArgumentException("name is empty");
			}
			return "Hello " + name;
		}
	}

	public static void main(String[] args) throws Exception {
		// spring.config.name=example makes Boot read example.properties; the same args also pass
		// --options as properties, as the test's core-pool-size shows.
		ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
				.properties("spring.config.name=example").run(args);
		GreetingService service = context.getBean(GreetingService.class);
		for (String name : args) {
			// Arguments starting with -- are property options, not names.
			if (!name.startsWith("--")) {
				try {
					System.out.println(service.greet(name));
				} catch (IllegalArgumentException e) {
					System.out.println("refused: " + e.getMessage());
				}
			}
		}
		// Kept so the log database's url, username and password can be read after the context is
		// closed.
		Environment environment = context.getEnvironment();
		String prefix = "dap.dwlog.operation.datasource.";
		// Closing the context lets the writer finish the rows handed to it.
		context.close();
		try (Connection connection = DriverManager.getConnection(environment.getProperty(prefix + "url"),
				environment.getProperty(prefix + "username"), environment.getProperty(prefix + "password"));
				ResultSet row = connection.createStatement()
						.executeQuery("SELECT * FROM dw_log_operation ORDER BY start_time")) {
			while (row.next()) {
				StringBuilder line = new StringBuilder();
				// Columns are joined with " | ", which the test's expected fragments such as
				// "greet | [alice] |" rely on.
				for (int column = 1; column <= row.getMetaData().getColumnCount(); column++) {
					line.append(column > 1 ? " | " : "").append(row.getString(column));
				}
				System.out.println(line);
			}
		}
	}

}
