/*
 * Starts the Spring Boot application; component scanning is rooted at this package,
 * com.lc.ibps.form.
 */
package com.lc.ibps.form;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FormApplication {
	public static void main(String[] args) {
		SpringApplication.run(FormApplication.class, args);
	}
}
