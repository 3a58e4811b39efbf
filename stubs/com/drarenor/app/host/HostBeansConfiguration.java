// Stand-in for the host application framework: it registers, as plain objects, the two beans that
// DWLogOperationAutoConfiguration names in @DependsOn. A host application imports it.
package com.drarenor.app.host;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostBeansConfiguration {

	@Bean(name = "dw-spring-context-utils")
	public Object dwSpringContextUtils() {
		return new Object();
	}

	@Bean(name = "dw-json-config")
	public Object dwJsonConfig() {
		return new Object();
	}

}
