/*
 * Spring configuration that exposes an H2 data source whose database lives in the configured data
 * path.
 */
package com.solrino.desktop;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringAppConfig
{

	@Bean (name = "dataSource")
	public JdbcDataSource dataSource()
	{
		SolrinoAppSettings settings = SolrinoAppSettings.getInstance();
		JdbcDataSource ds = new JdbcDataSource();
		String path = settings.getDataPath();
		// The URL is jdbc:h2: followed by the data path and /localdb, so data path D gives
		// jdbc:h2:D/localdb.
		ds.setUrl("jdbc:h2:" + path + "/localdb");
		ds.setUser("sa");
		ds.setPassword("");
		return ds;
	}

}
