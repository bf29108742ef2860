package mellevex.http;

import java.security.Security;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Runs when the web app starts: registers the Bouncy Castle provider "BC" that TabBean's licence check asks for. */
@WebListener
public class WebAppListener implements ServletContextListener {

  public void contextInitialized(ServletContextEvent event) {
    // Registers the provider only once per JVM; addProvider places it after the providers already
    // installed.
    if (Security.getProvider("BC") == null)
      Security.addProvider(new BouncyCastleProvider());
  }

  public void contextDestroyed(ServletContextEvent event) {
  }
}
