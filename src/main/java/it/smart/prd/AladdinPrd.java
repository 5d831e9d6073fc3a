/*
 * Runs a device service operation from the command line: it builds the option set, lowercases and
 * parses the arguments, and checks each parameter against fixed lists. It then starts a watchdog
 * timer and hands the values to AladdinPrdExecution for a firmware upgrade, a forced connection or
 * an audio upgrade. Every exit, whether on a bad parameter, a failure or success, goes through
 * end. end prints the code with its text, shuts connections down and terminates the JVM, so the
 * steps after a failed check never run. Option values come back lowercase, and each check
 * uppercases them before comparing.
 */
package it.smart.prd;

import it.smart.hhr.connection.Connection;
import it.smart.hhr.connection.socket.HHRSocket;
import it.smart.util.ARes;
import it.smart.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class AladdinPrd
{
  /**
   * Shared log4j category; with -log true its DEBUG output also reaches log.txt, including every
   * parameter echoed by getOptionValue.
   */
  static Category log = Category.getInstance(AladdinPrd.class.getName());

  /**
   * OptionBuilder keeps its settings in static state until create() consumes them, so each
   * hasArgs/withArgName/withDescription group must come directly before its own create() call.
   */
  private static Options makeOptions()
  {
    // Every option except help and v is declared with hasArgs, so it may take several values;
    // getOptionValue later reads only the first one.
    Options options = new Options();
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("FirmwareUpgrade or ForceConnection or AudioUpgrade (only on port COMx)");
    OptionBuilder.withDescription("action required");
    options.addOption(OptionBuilder.create("action"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("COMx | USBCOM | USBHID | ETHERNET");
    OptionBuilder.withDescription("communication port");
    options.addOption(OptionBuilder.create("port"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("dfw|dfx file name");
    OptionBuilder.withDescription("only for FirmwareUpgrade (dfw|dfx) or AudioUpgrade (dfx), ignored otherwise");
    options.addOption(OptionBuilder.create("file"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("9600, 115200, 57600, 38400, 19200, 4800, 2400, 1200, 600, 300, 150");
    OptionBuilder.withDescription("com baud rate [default 115200]");
    options.addOption(OptionBuilder.create("baudrate"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("NONE, ODD, EVEN");
    OptionBuilder.withDescription("com parity [default NONE]");
    options.addOption(OptionBuilder.create("parity"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("7, 8, 9");
    OptionBuilder.withDescription("com data bits [default 8]");
    options.addOption(OptionBuilder.create("databits"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("1, 2");
    OptionBuilder.withDescription("com stop bits [defaul 1]");
    options.addOption(OptionBuilder.create("stopbits"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("application | boot | BOTH | ALL |ethImage | ethBackup");
    OptionBuilder.withDescription("Section to upgrade");
    options.addOption(OptionBuilder.create("section"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("TRUE or FALSE");
    OptionBuilder.withDescription("check pid [default TRUE]");
    options.addOption(OptionBuilder.create("checkpid"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("");
    OptionBuilder.withDescription("connection timeout for device reset in millisec (default 120000 = 2 min)");
    options.addOption(OptionBuilder.create("wait"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("");
    OptionBuilder.withDescription("whole operation timeout in millisec (efault 420000 = 7 min)");
    options.addOption(OptionBuilder.create("opto"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("");
    OptionBuilder.withDescription("device reply timeout in millisec (default 15000 = 15 sec)");
    options.addOption(OptionBuilder.create("reto"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("");
    OptionBuilder.withDescription("boot command reply timeout in millisec (default 1000 = 1 sec)");
    options.addOption(OptionBuilder.create("bcto"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("TRUE or FALSE");
    OptionBuilder.withDescription("log actions into file \"<localfolder>\\log.txt\" (default FALSE)");
    options.addOption(OptionBuilder.create("log"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("TRUE or FALSE");
    OptionBuilder.withDescription("Erases the devices settings (configuration file) (default FALSE)");
    options.addOption(OptionBuilder.create("erase"));
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("");
    OptionBuilder.withDescription("IP address used for Ethernet communication, default 192.168.187.31");
    options.addOption(OptionBuilder.create("ipadd"));
    // help and v have no hasArgs before their create calls, so they work as plain flags.
    OptionBuilder.withDescription("Prints option help");
    options.addOption(OptionBuilder.create("help"));
    OptionBuilder.withDescription("Prints Program Version");
    options.addOption(OptionBuilder.create("v"));

    return options;
  }

  private static String getOptionValue(CommandLine cmd, String opt, String def)
  {
    // The value is lowercased because main already lowercased args, and the default goes through
    // the same step, so the default "NONE" comes back as "none". Callers uppercase it again before
    // testParam or their prefix checks.
    String s = cmd.getOptionValue(opt, def).toLowerCase();
    log.debug("Parameter used: "+opt+"="+s);
    return s;
  }

  public static void end(int retCode)
  {
    // The text is looked up in PrdRetCode.returnCode() by the numeric code. System.exit does not
    // return normally, so any code after a call to end never runs, which is what stops main's
    // validation chain at the first failed check.
    System.out.println("returnCode: " + retCode + " [" + PrdRetCode.returnCode().get(retCode) + "]");
    Connection.shutDown();
    System.exit(retCode);
  }

  private static void testParam(String name, String value, List<String> valids, int retCode)
  {
    // The comparison ignores case, so the mixed-case list entries match the uppercased values; for
    // example FIRMWAREUPGRADE matches FirmwareUpgrade. An empty value matches no entry and ends
    // the program with retCode.
    boolean ok = false;
    for (String v : valids)
    {
      if (value.equalsIgnoreCase(v))
      {
        ok = true;
      }
    }
    if (!ok)
    {
      System.out.println(value + ": invalid value for param '" + name + "'");
      end(retCode);
    }
  }

  public static void main(String[] args)
  {
    System.out.println("AladdinPrd rel. "+ARes.getVersion());
    int retCode = 0;

    try
    {
      Options options = makeOptions();
      // With null args the help text and the error code list are printed, and the run ends with
      // PRD_ERR_MISSING_PARAMETER.
      if (args == null)
      {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("AladdinPRD.exe ", options);
        System.out.println(PrdRetCode.getErrorsCodes());

        end(PrdRetCode.PRD_ERR_MISSING_PARAMETER);
      }

      if (args != null)
      {
        log.debug("inputs: ");
        for (int i = 0; i < args.length; i++)
        {
          // Lowercasing the whole array makes option names and values case-insensitive; it also
          // lowercases the path given with -file.
          args[i] = args[i].toLowerCase();
          log.debug(args[i]);
        }
      }
      //inizializza l'input parser
      CommandLineParser parser = new PosixParser();
      CommandLine cmd = null;

      try
      {
        //effettua il parsing del comado
        cmd = parser.parse(options, args);
      }
      catch (Exception x)
      {
        log.error(x);
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("AladdinPRD.exe ", options);
        System.out.println(PrdRetCode.getErrorsCodes());

        // end exits, so cmd is never used below while still null.
        end(PrdRetCode.PRD_ERR_PARM);
      }

      // -log is handled before the other checks so that the parameter lines getOptionValue logs
      // below already reach the file. If no appender is named stdout, getAppender returns null and
      // the threshold call throws, which ends in PRD_ERR_EXECUTION through the outer catch.
      if (cmd.hasOption("log") && cmd.getOptionValue("log").toLowerCase().equals("true"))
      {
        // the actions are logged at DEBUG: log.txt takes them, the console keeps its level
        Category root = Category.getRoot();
        ((AppenderSkeleton) root.getAppender("stdout")).setThreshold(root.getLevel());
        // The two-argument FileAppender appends to log.txt in the working directory.
        root.addAppender(new FileAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p %c{1} - %m%n"), "log.txt"));
        root.setLevel(Level.DEBUG);
      }

      // -v only prints the version again, and the run continues with the other checks.
      if (cmd.hasOption("v"))
      {
        System.out.println("AladdinPrd rel. "+ARes.getVersion());
      }
      if (cmd.hasOption("help"))
      {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("AladdinPRD.exe ", options);
        System.out.println(PrdRetCode.getErrorsCodes());
        end(0);
      }

      // Both missing parameters are reported before the single exit, so one run names every
      // missing one.
      if (!cmd.hasOption("action") ||
          !cmd.hasOption("port"))
      {
        if (!cmd.hasOption("action"))
        {
          System.out.println("Missing param 'action'");
        }
        if (!cmd.hasOption("port"))
        {
          System.out.println("Missing param 'port'");
        }

        end(PrdRetCode.PRD_ERR_PARM);
      }

      // The "" default cannot apply here because the presence of action was checked above.
      String action = getOptionValue(cmd, "action", "").toUpperCase();
      testParam("action", action, Arrays.asList("FirmwareUpgrade", "ForceConnection", "AudioUpgrade"), PrdRetCode.PRD_ERR_PAR_ACTION);

      String port = getOptionValue(cmd, "port", "").toUpperCase();
      // USBCOM and USBHID must match exactly, while any value starting with COM or ETHERNET
      // passes, so COM3 is accepted. AudioUpgrade is further limited to COM ports.
      if (!port.equals("USBCOM") && !port.equals("USBHID") && !port.startsWith("COM") && !port.startsWith("ETHERNET")){
        end(PrdRetCode.PRD_ERR_PAR_PORT);
      }
      if (action.equalsIgnoreCase("AudioUpgrade") && !port.startsWith("COM"))
      {
        end(PrdRetCode.PRD_ERR_PAR_PORT_AUDIO);
      }

      // ForceConnection ignores file. A FirmwareUpgrade file must exist, and an AudioUpgrade file
      // must also have the dfx extension. The extension is compared in lowercase because the path
      // was lowercased with the other arguments.
      String file = getOptionValue(cmd, "file", "");
      if (action.equalsIgnoreCase("FirmwareUpgrade") && !new File(file).exists())
      {
        end(PrdRetCode.PRD_ERR_PAR_FILE);
      }
      if (action.equalsIgnoreCase("AudioUpgrade"))
      {
        if (!new File(file).exists())
        {
          end(PrdRetCode.PRD_ERR_PAR_FILE);
        }
        String extL = FileUtil.getExtension(file);
        if (!extL.equals("dfx"))
        {
          end(PrdRetCode.PRD_ERR_PAR_AUDIO_NOT_DFX);
        }
      }

      String baudrate = getOptionValue(cmd, "baudrate", "115200").toUpperCase();
      testParam("baudrate", baudrate, Arrays.asList("9600", "115200", "57600", "38400", "19200", "4800", "2400", "1200", "600", "300", "150"), PrdRetCode.PRD_ERR_PAR_BAUDRATE);

      String databits = getOptionValue(cmd, "databits", "8").toUpperCase();
      testParam("databits", databits, Arrays.asList("7", "8", "9"), PrdRetCode.PRD_ERR_PAR_DATABITS);

      String parity = getOptionValue(cmd, "parity", "NONE").toUpperCase();
      testParam("parity", parity, Arrays.asList("NONE", "ODD", "EVEN"), PrdRetCode.PRD_ERR_PAR_PARITY);
      // Only the first letter is kept, so NONE, ODD and EVEN become N, O and E, the form used in
      // connection lines such as RS232:COM1:9600:N:8:1.
      parity = parity.substring(0, 1);

      String stopbits = getOptionValue(cmd, "stopbits", "1").toUpperCase();
      testParam("stopbits", stopbits, Arrays.asList("1", "2"), PrdRetCode.PRD_ERR_PAR_STOPBITS);
      String section = getOptionValue(cmd, "section", "BOTH").toUpperCase();
      // ethImage and ethBackup also need a port equal to ETHERNET exactly; otherwise the run ends
      // with PRD_ERR_BAD_PARAMETERS.
      testParam("section", section, Arrays.asList("application", "boot", "BOTH", "ethImage","ethBackup","ALL"), PrdRetCode.PRD_ERR_PAR_SECTION);
      if((section.equalsIgnoreCase("ethImage")||section.equalsIgnoreCase("ethBackup")) &&  !port.equalsIgnoreCase("ETHERNET"))
      {
          end( PrdRetCode.PRD_ERR_BAD_PARAMETERS );
      }

      String checkpid = getOptionValue(cmd, "checkpid", "TRUE").toUpperCase();
      testParam("checkpid", checkpid, Arrays.asList("true", "false"), PrdRetCode.PRD_ERR_PAR_CHECKPID);
      // wait, opto, reto and bcto are not checked against lists; they become numbers later through
      // PrdRetCode.getInt and getLong, with the same defaults.
      String wait = getOptionValue(cmd, "wait", "120000").toUpperCase();
      String opto = getOptionValue(cmd, "opto", "420000").toUpperCase();
      String reto = getOptionValue(cmd, "reto", "15000").toUpperCase();
      String bcto = getOptionValue(cmd, "bcto", "1000").toUpperCase();
      String erase = getOptionValue(cmd, "erase", "FALSE").toUpperCase();
      testParam("erase", erase, Arrays.asList("true", "false"), PrdRetCode.PRD_ERR_PAR_ERASE);
      // The default comes from the ARes setting ipadd, falling back to the literal given here.
      String ipadd = getOptionValue(cmd, "ipadd", ARes.getString("ipadd", "192.168.187.31")).toUpperCase();

      if (port.equalsIgnoreCase("ETHERNET"))
      {
          // For Ethernet the port string is replaced by the connection line HHRSocket derives from
          // the IP address, and that line is what AladdinPrdExecution receives as port.
          port=HHRSocket.getConnectionLineByIp(ipadd);
      }

      // aborts the whole operation once the opto timeout expires
      Timer timer = new Timer();
      // The delay is the opto value in milliseconds, so the default 420000 ends the run after 7
      // minutes with PRD_ERR_OPTO even while an action is still working.
      timer.schedule(new TimerTask()
        {
          public void run()
          {
            Connection.shutDown();
            end(PrdRetCode.PRD_ERR_OPTO);
          }
        }, PrdRetCode.getInt(opto, 420000));

      // parity arrives as its single letter and the timeouts as raw strings; opto and ipadd are
      // not passed on.
      AladdinPrdExecution aladdinPrdExecution = new AladdinPrdExecution(action, port, file, baudrate, databits, parity, stopbits, section,checkpid, wait, reto, bcto, erase);

      // The action was uppercased, so equalsIgnoreCase is what lets these mixed-case names match;
      // exactly one branch runs because testParam admitted only these three.
      if (action.equalsIgnoreCase("FirmwareUpgrade"))
      {
        retCode = aladdinPrdExecution.upgradeFw();

      }
      else if (action.equalsIgnoreCase("ForceConnection"))
      {
        retCode = aladdinPrdExecution.forceConnection();

      }
      else if (action.equalsIgnoreCase("AudioUpgrade"))
      {
        // Errors during the audio download exit through end() from inside upgradeAudio; any other
        // failure comes back as its result.
        retCode = aladdinPrdExecution.upgradeAudio();
      }

    }
    catch (Exception e)
    {
      // Any exception from validation or from the action ends the run with PRD_ERR_EXECUTION.
      log.error("", e);
      end(PrdRetCode.PRD_ERR_EXECUTION);
    }

    // Reached only when no earlier end call fired; retCode holds the action's result.
    end(retCode);
  }

}
