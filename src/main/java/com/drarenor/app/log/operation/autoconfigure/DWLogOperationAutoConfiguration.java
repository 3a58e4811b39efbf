/*
 * Wires an AOP interceptor to a database-backed operation log writer through a chain of
 * conditional beans. The root settings bean exists only when operation logging is enabled. Every
 * other bean depends on it, directly or through the chain: a data source from
 * dap.dwlog.operation.datasource, writer-thread settings, a writer combining those two, a DAO over
 * the writer, the interceptor, pointcut settings, and an advisor that applies the interceptor to
 * methods matching the configured AspectJ expression. Each settings bean is bound by hand from the
 * environment with a Binder and logged at info level.
 */
package com.drarenor.app.log.operation.autoconfigure;

import com.obnenia.component.log.operation.api.LogOperationWriter;
import com.drarenor.app.log.operation.aop.DWLogOperationInterceptor;
import com.drarenor.app.log.operation.autoconfigure.condition.DWLogOperationCondition;
import com.drarenor.app.log.operation.autoconfigure.util.AESUtil;
import com.drarenor.app.log.operation.concurrent.DWLogOperationWriter;
import com.drarenor.app.log.operation.config.DWLogOperationPointcutProperties;
import com.drarenor.app.log.operation.config.DWLogOperationProperties;
import com.drarenor.app.log.operation.config.DWLogOperationThreadProperties;
import com.drarenor.app.log.operation.dao.DWLogOperationDaoImp;
import com.drarenor.app.log.operation.dao.ILogOperationDao;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.BindHandler;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.bind.handler.IgnoreTopLevelConverterNotFoundBindHandler;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * The two named beans are initialized before this configuration class, so they already exist when
 * its bean methods run.
 */
@DependsOn({"dw-spring-context-utils", "dw-json-config"})
@Configuration
public class DWLogOperationAutoConfiguration {
	
	private static final Log LOGGER_ = LogFactory.getLog(DWLogOperationAutoConfiguration.class);
	
	@Bean(name="dw-log-operation-configuration-properties")
	@Conditional({DWLogOperationCondition.class})
	@ConditionalOnMissingBean
	public DWLogOperationProperties dwLogOperationConfigProperties(ApplicationContext context) {
		// The method checks the enabled switch again even though its own @Conditional already
		// gates the bean, and falls back to default-constructed settings when the switch is off.
		DWLogOperationProperties logOperationProperties = null;
		boolean operateLogEnabled = DWLogOperationCondition.isLogOperationEnabled(context.getEnvironment());
		if(operateLogEnabled) {
			// Binds everything under dap.dwlog.operation; the handler ignores a top-level value
			// with no converter instead of failing. Unlike the thread and pointcut beans below,
			// get() is called without checking isBound, so it throws if nothing is bound under the
			// prefix.
			Binder binder = Binder.get(context.getEnvironment());
            BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
            ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation");
            BindResult<DWLogOperationProperties> bindResult =  binder.bind(cfgPropertyName,
                    Bindable.of(DWLogOperationProperties.class),
                    handler);
			logOperationProperties = bindResult.get();					
		} else {
			logOperationProperties = new DWLogOperationProperties();
		}
		LOGGER_.info(logOperationProperties.toString());
		return logOperationProperties;
	}
	
	@Bean(name = "dw-log-operation-db-dataSource")
	@ConditionalOnBean(name="dw-log-operation-configuration-properties")
	@ConditionalOnExpression(value = "!'${dap.dwlog.operation.datasource.url:}'.isEmpty()")
	public DataSource dwLogOperationDaoDataSource(ApplicationContext context,
			@Qualifier("dw-log-operation-configuration-properties") DWLogOperationProperties logOperationProperties) {
		
		
		String dbPasswordEncryptionKey = context.getEnvironment().getProperty("dap.dwlog.operation.datasource.password.encryption.key");
		// A missing or blank key leaves the password exactly as configured.
		if (dbPasswordEncryptionKey != null && !"".equals(dbPasswordEncryptionKey.trim())) {
			// decrypt the password and register it ahead of the other property sources
			String dbPassword = context.getEnvironment().getProperty("dap.dwlog.operation.datasource.password");
			// This must happen before the binding below, so that the bound DataSourceProperties
			// receives the plain password rather than the encoded one.
			dbPassword = AESUtil.decode(dbPassword, dbPasswordEncryptionKey);
			
			Map<String, Object> dbPasswordDecodeMap = new HashMap<String, Object>();
			dbPasswordDecodeMap.put("dap.dwlog.operation.datasource.password", dbPassword);
			// Because it is placed first, this source overrides the encoded value for every later
			// lookup of that password in the whole environment, not only for this bean; the cast
			// throws ClassCastException if the environment is not configurable.
			PropertySource<?> dapApplicationPropertysourceDecode = new MapPropertySource("dap-application-propertysource-dwlog-encode", dbPasswordDecodeMap);
			((ConfigurableEnvironment) context.getEnvironment()).getPropertySources().addFirst(dapApplicationPropertysourceDecode);
		}
		
		
		// Binds url, username, password and driver settings under dap.dwlog.operation.datasource.
		// The URL condition above ensures at least one value is bound, so get() has a result.
		Binder binder = Binder.get(context.getEnvironment());
        BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
        ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation.datasource");
        BindResult<DataSourceProperties> result =  binder.bind(cfgPropertyName,
                                                               Bindable.of(DataSourceProperties.class),
                                                               handler);
        // Spring Boot's builder picks the pool implementation from the classpath unless a type is
        // configured; the log line reports which class was chosen.
        DataSource defaultDataSource = result.get().initializeDataSourceBuilder().build();
        LOGGER_.info("dw-log-operation-db-dataSource: using " + defaultDataSource.getClass().toString());
        return defaultDataSource;
	}
	
	@Bean(name = "dw-log-operation-thread-configuration")
	@ConditionalOnBean(name="dw-log-operation-configuration-properties")
	public DWLogOperationThreadProperties dwLogOperationThreadProperties(ApplicationContext context) {
		Binder binder = Binder.get(context.getEnvironment());
        BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
        ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation.writer.thread");
        BindResult<DWLogOperationThreadProperties> bindResult =  binder.bind(cfgPropertyName,
                                                                    Bindable.of(DWLogOperationThreadProperties.class),
                                                                    handler);
        // When no property exists under dap.dwlog.operation.writer.thread, isBound is false and a
        // default-constructed instance is used instead of letting get() throw.
        DWLogOperationThreadProperties threadProperties = null;
        if(bindResult.isBound()) {
        	threadProperties = bindResult.get();
        } else {
        	threadProperties = new DWLogOperationThreadProperties();
        }
        LOGGER_.info(threadProperties.toString());
        return threadProperties;
	}
	
	@Bean(name = "dw-log-operation-writer")
	@ConditionalOnBean(name= {"dw-log-operation-db-dataSource", "dw-log-operation-thread-configuration"})
	@ConditionalOnMissingBean(name = "dw-log-operation-writer")
	public LogOperationWriter dwLogOperationWriter(
			@Qualifier("dw-log-operation-db-dataSource") DataSource  dataSource,
			@Qualifier("dw-log-operation-thread-configuration")  DWLogOperationThreadProperties threadProperties) {
		// A user-defined bean named dw-log-operation-writer replaces this one and still feeds the
		// DAO, which sees only the LogOperationWriter type.
		DWLogOperationWriter dwLogOperationWriter = new DWLogOperationWriter();
		dwLogOperationWriter.setThreadProperties(threadProperties);
		dwLogOperationWriter.setDataSource(dataSource);
		return dwLogOperationWriter;
		
	}
	
	@Bean(name = "dw-log-operation-dao")
	@ConditionalOnBean(name = "dw-log-operation-writer")
	@ConditionalOnMissingBean
	public ILogOperationDao dwLogOperationDao(
			@Qualifier("dw-log-operation-writer") LogOperationWriter dwLogOperationWriter) {
		return new DWLogOperationDaoImp(dwLogOperationWriter);
	}	
	
	@Bean(name = "dw-log-operation-interceptor")
	@ConditionalOnBean(name = "dw-log-operation-dao")
	@ConditionalOnMissingBean
	public DWLogOperationInterceptor dwLogOperationInterceptor(
			@Qualifier("dw-log-operation-configuration-properties") DWLogOperationProperties logOperateProperties,
			@Qualifier("dw-log-operation-dao") ILogOperationDao dwLogOperationDao
			) {
		return new DWLogOperationInterceptor();
	}
	
	@Bean(name = "dw-log-operation-aop-pointcut-configuration")
	@ConditionalOnBean(name = "dw-log-operation-configuration-properties")
	public DWLogOperationPointcutProperties dwLogOperationPointcutProperties(ApplicationContext context) {
		Binder binder = Binder.get(context.getEnvironment());
        BindHandler handler = new IgnoreTopLevelConverterNotFoundBindHandler();
        ConfigurationPropertyName cfgPropertyName = ConfigurationPropertyName.of("dap.dwlog.operation.aop.pointcut");
        BindResult<DWLogOperationPointcutProperties> bindResult =  binder.bind(cfgPropertyName,
                                                                    Bindable.of(DWLogOperationPointcutProperties.class),
                                                                    handler);
        // Uses the same fallback as the thread settings: with no properties under
        // dap.dwlog.operation.aop.pointcut, default-constructed settings are used.
        DWLogOperationPointcutProperties pointcutProperties = null;
        if(bindResult.isBound()) {
        	pointcutProperties = bindResult.get();
        } else {
        	pointcutProperties = new DWLogOperationPointcutProperties();
        }
        LOGGER_.info("[DWLogOperationAutoConfiguration] pointcut properties:" + pointcutProperties.toString());
        return pointcutProperties;

	}
	
	@Bean(name = "dw-log-operation-pointcut-advisor")
	@ConditionalOnBean(name = {"dw-log-operation-aop-pointcut-configuration", "dw-log-operation-interceptor"})
	public DefaultPointcutAdvisor dwLogOperationPointcutAdvisor(
			@Qualifier("dw-log-operation-interceptor") DWLogOperationInterceptor dwLogOperationInterceptor,
			@Qualifier("dw-log-operation-aop-pointcut-configuration") DWLogOperationPointcutProperties pointcutProperties) {
		
		 // expression
		 AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		 // The expression comes only from configuration, and the pointcut parses it when it is
		 // first matched against a method rather than here.
		 pointcut.setExpression(pointcutProperties.getExpression());

		 DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
		 advisor.setPointcut(pointcut);
		 advisor.setAdvice(dwLogOperationInterceptor);
		 // The order value sets this advisor's place among other advisors on the same method;
		 // lower values run first and wrap the others.
		 advisor.setOrder(pointcutProperties.getOrder());

		 LOGGER_.info(advisor.toString());
		 return advisor;
	}
	
}
