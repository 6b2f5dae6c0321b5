package com.zenmemex.example;

import com.zenmemex.util.PreventDuplicateSubmissionInterceptor;
import com.zenmemex.util.WebApplication;
import com.zenmemex.web.servlet.i18n.AcceptHeaderLocaleResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.PathMatchConfigurer;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class ExampleConfig implements WebMvcConfigurer {

    @Bean
    public WebApplication webApplication() {
        WebApplication webApplication = new WebApplication();
        // The strategy is given by name; with SNAKE_CASE, Info's siteTitle would be written as
        // site_title.
        webApplication.setPropertyNamingStrategy("SNAKE_CASE");
        return webApplication;
    }

    /**
     * Spring's DispatcherServlet finds the locale resolver by the bean name "localeResolver",
     * which comes from this method's name.
     */
    @Bean
    public AcceptHeaderLocaleResolver localeResolver() {
        return new AcceptHeaderLocaleResolver();
    }

    @Bean
    public ExampleController exampleController() {
        return new ExampleController();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Interceptors run in registration order, so the WebApplication interceptor comes before
        // the duplicate-submission check.
        registry.addInterceptor(WebApplication.getInterceptor());
        registry.addInterceptor(new PreventDuplicateSubmissionInterceptor());
    }

    /** The page links to actions with a suffix ({@code actionUrl extension="json"}): map "/info" to "/info.json" too. */
    @Override
    @SuppressWarnings("deprecation")
    public void configurePathMatch(PathMatchConfigurer configurer) {
        // The suffix pattern option is deprecated in Spring, hence the suppressed warning.
        configurer.setUseSuffixPatternMatch(true);
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // A view name such as "index" resolves to /WEB-INF/views/index.jsp.
        registry.jsp("/WEB-INF/views/", ".jsp");
    }
}
