/*
 * Builds a random token of the requested length from any mix of digits and two 22-letter
 * alphabets, drawing each position with SecureRandom and mapping it into the combined alphabet.
 */
package com.garvarex.tools;

import java.security.SecureRandom;

public class zToken {

    public static String Generate(int digits, boolean numeric, boolean alphaupper, boolean alphalower)
    {
        String token = "";
        int base = 0;
        String snumeric = "0123456789";
        String salphaupper = "ABCDEFGHJKMNPQRTUVWXYZ";
        String salphalower = "abcdefghjkmnpqrtuvwxyz";

        // base is the size of the combined alphabet, adding 10, 22 and 22 for the chosen sets, so
        // 54 with all three.
        if(numeric == true)
        {
            base += snumeric.length();
        }
        if(alphaupper == true)
        {
            base += salphaupper.length();
        }
        if(alphalower == true)
        {
            base += salphalower.length();
        }

        int[] number = new int[digits];
        SecureRandom random = new SecureRandom();

        for(int i=0; i<digits; i++)
        {
            // Each draw falls in 0..base-1. With no set chosen, base is 0 and every position
            // becomes "*".
            number[i] = (int) (random.nextDouble() * base);
        }

        for(int i=0; i<digits; i++)
        {
            // gauge is where the current set starts in the combined alphabet. With all three sets,
            // a draw of 15 is not below 10, so gauge becomes 10, and 15-10=5 picks "F" from the
            // uppercase set.
            int gauge = 0;
            int digit = number[i];

            if(numeric == true)
            {
                if((digit-gauge) < snumeric.length())
                {
                    token += snumeric.substring(digit-gauge,digit-gauge+1);
                    continue;
                }
                gauge += snumeric.length();
            }
			
            if(alphaupper == true)
            {
                if((digit-gauge) < salphaupper.length())
                {
                    token += salphaupper.substring(digit-gauge,digit-gauge+1);
                    continue;
                }
                gauge += salphaupper.length();
            }
			
            if(alphalower == true)
            {
                if((digit-gauge) < salphalower.length())
                {
                    token += salphalower.substring(digit-gauge,digit-gauge+1);
                    continue;
                }
                gauge += salphalower.length();
            }
			
            token += "*";
        }

        return(token);
    }


}
