/*
 * Installs a fixed SSH login banner in /etc/issue.net and points sshd_config at it. create()
 * compares the installed banner with a freshly built one and does nothing more when they match.
 * Otherwise it writes the banner file, and enableIssueNetFile then edits sshd_config. That method
 * stops sshd, copies sshd_config to sshd_config.old with sudo and rewrites sshd_config from the
 * copy with active Banner lines replaced. It then restores the permissions captured before the
 * rewrite and starts sshd again. Every shell step runs through Runtime.exec and counts as
 * successful only on exit code 0.
 */
package com.garvarex.cloud.device;

import com.garvarex.cloud.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

public class SshPromtBanner
{
   /**
    * Holds the banner text; the Banner directive written into sshd_config names this same path.
    */
   private static final String SSH_BANNER_FILE_NAME = "/etc/issue.net";
   private static final String MASTER_SSH_CONFIG_FILE_NAME = "/etc/ssh/sshd_config";
   /**
    * Snapshot of sshd_config taken before the rewrite; the new sshd_config is generated by reading
    * this file line by line.
    */
   private static final String BACKUP_SSH_CONFIG_FILE_NAME = "/etc/ssh/sshd_config.old";
   
   /**
    * Rebuilds the same fixed text on every build() call and caches it in banner, so the file
    * writer and the comparison in bannerExists use identical content.
    */
   private class LoginBanner {
      String banner;
      
      public LoginBanner() {
      }

      /**
       * Three text lines, each ending in the platform line separator, followed by two more
       * separators. Reading this back line by line and re-appending a separator gives the same
       * string: three lines plus two empty lines, so a file written by createNewBannerFile
       * compares equal.
       */
      public String build() {
         StringBuilder sb = new StringBuilder("");
         sb.append((new StringBuilder("######################################################################")).append(System.lineSeparator()).toString());
         sb.append((new StringBuilder("# This feature is intended for use by Nexora technical support only! #")).append(System.lineSeparator()).toString());
         sb.append((new StringBuilder("######################################################################")).append(System.lineSeparator()).toString());
         sb.append(System.lineSeparator());
         sb.append(System.lineSeparator());
         
         banner = sb.toString();
         
         return banner;
      }
      
      public String getBanner() {
         return banner;
      }
   }
   
   /**
    * Holds one file's permission set between calls. permsSet and permsChange apply whatever
    * permsGet stored last, so permsGet must run first on the file whose permissions are to be
    * copied.
    */
   private class FilePermissions {
      Set<PosixFilePermission> perms = null;
      
      public FilePermissions() {
      }
      
      /**
       * Returns null, without changing perms, when the file is missing or its POSIX permissions
       * cannot be read.
       */
      public Set<PosixFilePermission> permsGet(String fname) {
         Path path = Paths.get(fname);
         
         if (!path.toFile().exists()) {
            return null;
         }
         
         try {
            perms = Files.getPosixFilePermissions(path);
         } catch (IOException e) {
            return null;
         }
         
         return perms;
      }
      
      /**
       * Returns false and changes nothing when the file is absent; an IOException from setting the
       * permissions propagates to the caller.
       */
      public boolean permsSet(String fname) throws IOException {
         Path path = Paths.get(fname);
         
         if (!path.toFile().exists()) {
            return false;
         }
         
         Files.setPosixFilePermissions(path, perms);
         
         return true;
      }
      
      /**
       * Edits the stored set in place, replacing oldPerm with newPerm, then writes the whole set
       * to fname.
       */
      public boolean permsChange(String fname, PosixFilePermission oldPerm, PosixFilePermission newPerm) throws IOException {
         // Remove old permission
         perms.remove(oldPerm);
         // Add new perms
         perms.add(newPerm);
         // Set permission
         return permsSet(fname);
      }
   }
   
   /**
    * Shared by create and bannerExists, so both build the banner the same way.
    */
   LoginBanner bannerObj = new LoginBanner();
   //============================================================================
   // public routines
   //============================================================================
   public boolean create() throws IOException {
      boolean retVal = false;
      
      // If the installed banner content matches the banner content
      // from the current version of the application, do nothing and return true.
      // Otherwise a new banner is installed below
      if ( bannerExists() ) {
         Context.log.info("Nexora SSH banner already exists");
         return true;
      }
      String bannerContent = bannerObj.build();
      // The && short-circuits, so sshd is only stopped and its config only rewritten after the
      // banner file has been written.
      if ( createNewBannerFile(bannerContent) == true && enableIssueNetFile() == true ) {
         retVal = true;
      }
      
      return retVal;
   }
   private static boolean validatePath(String filename) {
      
      Path path = Paths.get(filename);
      
      if (path.toFile().exists()) {
         return true;
      }
      else {
         return false;
      }
    }
   
   /**
    * Except for "start", does nothing and returns true when the config already has an active Banner line. Otherwise it
    * returns true only on exit code 0.
    */
   public boolean controlSshDaemon(String command) {
      
      int exitCode = 0;
      
      try {
         // Once an active Banner line exists, every command except start is skipped. This way
         // enableIssueNetFile's stop does nothing on an already configured daemon, while its
         // closing start always runs. If reading the config fails, the method returns false
         // without running anything.
         if (!command.equals("start") && bannerEnabled() == true) {
            return true;
         }
      } catch (IOException e1) {
         return false;
      }
      
      // Example: "stop" gives "sudo systemctl stop sshd". Runtime.exec splits this string on
      // whitespace into separate arguments.
      String execStr = new StringBuilder ("sudo systemctl ").append(command ).append(" sshd").toString();
      
      try {
         Process process = Runtime.getRuntime().exec(execStr);
         try {
            exitCode = process.waitFor();
         } catch (InterruptedException e) {
            Context.log.info("ERROR: SSH Daemon restart process was interrupted");
            return false;
         }
         
         if (exitCode == 0) {
            return true;
         } else {
            Context.log.info("ERROR: Abnormal termination of a shell process");
            return false;
         }
      } catch (SecurityException | IOException e) {
         Context.log.info("ERROR: Security exception");
         return false;
      }
   }

   //============================================================================
   // private routines
   //============================================================================
   private boolean enableIssueNetFile() throws IOException{
      // The result of stopping the daemon is not checked; the method carries on either way.
      boolean retVal = false;
      
      controlSshDaemon( "stop" );
      
      // Check if a backup sshd_config file exists and delete it
      if (validatePath(BACKUP_SSH_CONFIG_FILE_NAME  )) {
         // Delete old backup /etc/ssh/sshd_config.old file
         manageSshdConfigFile("delete", "", BACKUP_SSH_CONFIG_FILE_NAME  );
      }
      
      FilePermissions prm = new FilePermissions(); 
      // Captures the config's permissions before it is deleted. The PrintWriter below recreates
      // the file with default permissions, and permsSet restores the captured ones afterwards.
      prm.permsGet( MASTER_SSH_CONFIG_FILE_NAME );
            
      // Make a copy of the original, unmodified sshd_config file
      if (manageSshdConfigFile("copy", MASTER_SSH_CONFIG_FILE_NAME, BACKUP_SSH_CONFIG_FILE_NAME )) {
         // Delete a /etc/ssh/sshd_config file
         manageSshdConfigFile("delete", "", MASTER_SSH_CONFIG_FILE_NAME );
      }
      
      //  Modify /etc/ssh/sshd_config file contents and write it down to /etc/ssh/sshd_config
      PrintWriter output = null;
      BufferedReader bufRead = null;
      
      try {
         bufRead = new BufferedReader(new FileReader(BACKUP_SSH_CONFIG_FILE_NAME ));
      } catch (FileNotFoundException e) {
         Context.log.info(String.format("Warning: file %s not found", BACKUP_SSH_CONFIG_FILE_NAME  ));
         controlSshDaemon( "start" );
         return false;
      }
      try{
         output = new PrintWriter(MASTER_SSH_CONFIG_FILE_NAME); 
         String line = null;
           
         while ((line = bufRead.readLine()) != null) {
            // A non-comment line containing "Banner" anywhere is replaced whole. For example, "
            // Banner none" becomes "Banner /etc/issue.net", while "#Banner none" is copied
            // unchanged. Lines are only substituted, never added, so the output has as many lines
            // as the backup.
            if ( (line.indexOf("Banner") >= 0)  && !line.trim().startsWith("#") ) {
                  output.println("Banner /etc/issue.net");
            }
            else {
               output.println(line);
            }
         }
      }catch (FileNotFoundException e) {
         Context.log.info(String.format("ERROR: file %s not found", MASTER_SSH_CONFIG_FILE_NAME ));
         // Close files if exists
         if( bufRead != null ) bufRead.close();
         return false;
      }finally {
         try {
            // Both files are closed here on every path through the try, so the new config is
            // flushed before its permissions are restored below.
            if( output != null ) output.close();
            if( bufRead != null ) bufRead.close();
         } catch (IOException e) {
            Context.log.info(String.format("ERROR: can't close a file %s" + "or " + "/etc/ssh/sshd_config.old" , MASTER_SSH_CONFIG_FILE_NAME  ));
         }
      }
      
      // Reapplies the permission set captured earlier to the newly written config.
      prm.permsSet(MASTER_SSH_CONFIG_FILE_NAME );
      retVal = true;
      
      // The outcome of starting sshd does not change the returned value.
      controlSshDaemon( "start" );
      
      return retVal;
   }
   
   /**
    * Overwrites /etc/issue.net with the banner and returns false if writing throws IOException.
    * The explicit close and the close in finally both act on the same writer.
    */
   private boolean createNewBannerFile(String banner) throws IOException {
      
      FileWriter file = null;
      
      Context.log.info( String.format("Creating new SSH banner...")  );
      
      try {
         file = new FileWriter(SSH_BANNER_FILE_NAME );
         
         file.write(banner);
         file.close();
         
      } catch (IOException e) {
         
         Context.log.info( String.format("ERROR: Can't write /etc/issue.net file")  );
         // Close file if exists
         if( file != null ) file.close();

         return false;
      } finally {
         // Close banner file if exists
         if( file != null ) file.close();
      }
      
      return true;
   }
   
   /**
    * Builds a sudo command from option: copy gives cp masterFile backupFile, delete gives rm
    * backupFile, and rename gives mv masterFile backupFile. Delete ignores masterFile, so callers
    * pass "" and put the target in the third argument. For example, ("delete", "",
    * "/etc/ssh/sshd_config") runs "sudo rm /etc/ssh/sshd_config". Any other option is logged and
    * returns false without running anything.
    */
   private boolean manageSshdConfigFile(String option, String masterFile, String backupFile) {
      int exitCode = 0;
      String execStr = null;
      
      if (option.equals("copy")) {
         execStr = String.format("sudo cp %s %s", masterFile, backupFile  );
      } else if (option.equals("delete")) {
         execStr = String.format("sudo rm %s", backupFile);
      } else if (option.equals("rename")) {
         execStr = String.format("sudo mv %s %s",  masterFile, backupFile);
      } else {
         Context.log.info( String.format("ERROR: option %s doesn't exist", option ) );
         return false;
      }
      
      try {
         Process process = Runtime.getRuntime().exec(execStr); 
         try {
            exitCode = process.waitFor();
         } catch (InterruptedException e) {
            Context.log.info( String.format("ERROR: %s of %s was interrupted", option, masterFile  )  );
            return false;
         } 
            
         if(exitCode == 0)
            return true;
         else{
            Context.log.info("ERROR: Abnormal termination of a shell process");
            return false;
         }
           
      } catch (SecurityException | IOException e) {
         Context.log.info("ERROR: Security exception");
         return false;
      }  
   }
   
   /**
    * Returns false when the banner file is missing. Lines are joined with the platform line
    * separator before comparing.
    */
   public boolean bannerExists() throws IOException {
      boolean retVal = false;
      
      if (!validatePath(SSH_BANNER_FILE_NAME ) ) {
         return retVal; 
      }
      
      // Use existing /etc/issue.net file if content matches
      BufferedReader bufRead = null;
      try {
         bufRead = new BufferedReader(new FileReader(SSH_BANNER_FILE_NAME ));
      } catch (FileNotFoundException e) {
         Context.log.info(String.format("Warning: file %s not found", SSH_BANNER_FILE_NAME ));
         return retVal;
      }
      String line = "";
      StringBuilder sb = new StringBuilder("");
      
      while ((line = bufRead.readLine()) != null) {
         sb.append(line).append(System.lineSeparator());
      }
      
      bufRead.close();
      
      // The comparison is exact, so any added, missing or changed line makes create reinstall the
      // banner.
      if (sb.toString().equals(bannerObj.build())){
         retVal = true ;
      }
      
      return retVal;
   }
   
   /**
    * Returns true at the first non-comment line containing "Banner", whatever its argument.
    * Returns false when sshd_config cannot be opened.
    */
   public boolean bannerEnabled() throws IOException{
      boolean retVal = false;
      
      // Look for an active Banner line in the sshd config
      BufferedReader bufRead = null;
      try {
         bufRead = new BufferedReader(new FileReader(MASTER_SSH_CONFIG_FILE_NAME ));
      } catch (FileNotFoundException e) {
         Context.log.info(String.format("Warning: file %s not found", MASTER_SSH_CONFIG_FILE_NAME ));
         return retVal;
      }
      String line = "";
      
      while ((line = bufRead.readLine()) != null) {
         if ( (line.indexOf("Banner") >= 0) && !line.trim().startsWith("#") ) {
            retVal = true ;
            break;
         }
      }
      
      bufRead.close();
      
      return retVal;
   }

}
