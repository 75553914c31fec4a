/*
 * Converts between Date values and short numeric date and time strings, and also holds small
 * helpers for boolean parsing, hex encoding, string splitting and sorting. parseDate reads a
 * string in a single pass with a small state machine and returns a format code: 0 for date and
 * time, 1 for date only, 2 for time only. formatDate takes that same code and writes the layout
 * back out. Both methods read the static dateOrder setting. formatDate also reads clockMode and
 * dateSeparator. These settings are shared by every caller in the JVM, so changing one affects all
 * later calls.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Converts between Date values and their corresponding Strings.
 * <p>
 * The default dateOrder is 0 and the default clock mode is 0 (24 hr).
 */
final public class DateStrings{
   /**
    * These shared instances are what toBooleanObject and parseBoolean return, so their results can
    * also be compared by identity.
    */
   public static final Boolean TRUE = new Boolean( true );
   public static final Boolean FALSE = new Boolean( false );

   /**
    * Each Class constant is taken from a sample instance; EPOCH_TIME_CLASS is the runtime class of
    * DecimalNumber.ONE.
    */
   public static final Class     STRING_CLASS = "".getClass(),
                                BOOLEAN_CLASS = TRUE.getClass(),
                                   DATE_CLASS = new Date().getClass(),
                             EPOCH_TIME_CLASS = DecimalNumber.ONE.getClass();


   public  static boolean equalObjects( Object leftValue, Object rightValue ){
      // Returns true if leftValue equals rightValue. Checks for null and '==' values. 

      return ( leftValue == rightValue ) || ( ( leftValue != null ) && leftValue.equals( rightValue ) );
   }

         /**
          * Calls equals on the array element, not on leftValue, so a null element matches only a
          * null leftValue; an empty array gives -1.
          */
         public static       int indexOfObject(        Object  leftValue, Object[] rightValues ){
      // Returns the first index in rightValues that equals leftValue, or -1 if none

         for( int i = 0; i < rightValues.length; i++ ){
            if( equalObjects(  rightValues[ i ], leftValue ) ){
               return i;
            }
         }   
         return -1;
   }

   /**
    * A value of 0 or 2 puts the day before the month, and any other value puts the month first;
    * with 0 or 1, formatDate writes a two-digit year.
    */
   private static int dateOrder = 0;
   public static int getDateOrder(){
      return dateOrder;
   }
   public static void setDateOrder( int dateOrder ){
      DateStrings.dateOrder = dateOrder;
   }

   /**
    * A value of 1 makes formatDate write a 12-hour clock with an AM/PM suffix; any other value
    * gives 24-hour output. parseDate never reads this setting.
    */
   private static int clockMode = 0;
   public static int getClockMode(){
      return clockMode;
   }
   public static void setClockMode( int clockMode ){
      DateStrings.clockMode = clockMode;
   }

   /**
    * Only formatDate uses this; parseDate accepts any one of '/', '-' or '.' but requires the same
    * one throughout a string.
    */
   private static char dateSeparator = '/';
   public static char getDateSeparator(){
      return dateSeparator;
   }
   public static void   setDateSeparator( char dateSeparator ){
      DateStrings.dateSeparator = dateSeparator;
   }


   /**
    * Returns the format code and writes the parsed instant into the caller's date; throws
    * IllegalArgumentException on null, empty or unreadable text. States are 0 and 1 for the first
    * two date fields, 2 for the year, 4 once the time starts after a date, 5 for minutes, 6 for
    * seconds and 7 after AM/PM. Example with dateOrder 0: "25/12/24 13:05" sets day 25 and month
    * 12; the digit after the space stores year 24 and enters state 4; the colon stores hour 13
    * with format 0; the trailing 5 becomes the minute. Returns 0 for 25 Dec 2024 13:05.
    */
   public static int parseDate( String dateString, Date date ) throws IllegalArgumentException{
      if( ( dateString != null ) && ( dateString.length() != 0 ) ){
         char   separator = ' ';

         int  length = dateString.length();
         int position = 0;
         // -1 means no digits are pending since the last field ended; "0" yields 0, not -1.
         int   number = -1;
         int    state =  0;
         int digitCount = 0;

         // Set only by whitespace that follows pending digits, so spaces after a separator or
         // colon are ignored.
         boolean afterSpace = false;
         // Stays -1 on failure; becomes 1 at the first date separator, 2 when the text starts with
         // an hour, and 0 when a time follows a date.
         int         format = -1;

         // Unread fields default to 1 Jan 1970 00:00:00, so "9:30" returns 2 and lands on the date
         // that classifyDate reports as time only.
         int day = 1,
            hour = 0,
             year = 1970,
           minute = 0,
           second = 0,
           month  = 1;

         do{
            char ch = dateString.charAt( position++ );
            if( Character.isDigit( ch ) ){
               // A number after whitespace may only begin the time once day, month and year are
               // in; the pending digits are taken as the year.
               if( afterSpace ){
                  if( state == 2 ){
                     year = number;
                     state = 4;
                     number = -1;
                     digitCount = 0;
                  }
                  else{
                     format = -1;
                     break;
                  }
                  afterSpace = false;
               }

               // Only the year may have more than two digits
               if( digitCount >= 4 || ( state != 2 && digitCount >= 2 ) ){
                  format = -1;
                  break;
               }

               if( number == -1 ){
                  number = ch - '0';
               }
               else{
                  number = number * 10 + ch - '0';
               }
               digitCount++;
            }
            else if( ch == '/' || ch == '-' || ch == '.' ){
               // A separator with no digits before it fails, for example "/12/24".
               if( !afterSpace && number == -1 ){
                  format = -1;
                  break;
               }

               // The first separator fixes the one allowed, so "25/12-24" fails.
               if( separator == ' ' ){ 
                  separator = ch;
               }
               else if( separator != ch ){
                  format = -1;
                  break;
               }

               // dateOrder decides whether the first field is the day or the month; a separator
               // after the year reaches the failing branch.
               if( state == 0 ){
                  if( ( dateOrder == 0 ) || ( dateOrder == 2 ) ){
                     day = number;
                  }
                  else{
                     month = number;
                  }
                  format = 1;
               }
               else if( state == 1 ){
                  if( ( dateOrder == 0 ) || ( dateOrder == 2 ) ){
                     month = number;
                  }
                  else{
                     day = number;
                  }
               }
               else{
                  format = -1;
                  break;
               }

               number = -1;
               digitCount = 0;
               afterSpace = false;
               state++;
            }
            else if( ch == ':' ){
               if( !afterSpace && number == -1 ){
                  format = -1;
                  break;
               }

               // A colon in state 0 means the text is time only, in state 4 the time follows a
               // date, and in state 5 the pending number is the minute and seconds follow.
               if( state == 0 ){
                  hour   = number;
                  format = 2;
                  state  = 5;
               }
               else if( state == 4 ){
                  hour   = number;
                  format = 0;
                  state  = 5;
               }
               else if( state == 5 ){
                  minute = number;
                  state  = 6;
               }
               else{
                  format = -1;
                  break;
               }
               number = -1;
               digitCount = 0;
               afterSpace = false;
            }
            else if( ( ch == ' ' ) || ( ch == '\t' ) ){
               afterSpace = ( number != -1 );
            }
            else if( ( ch == 'A' ) || ( ch == 'a' ) || ( ch == 'P' ) || ( ch == 'p' ) ){
               if( !afterSpace && number == -1 ){
                  format = -1;
                  break;
               }
               // The A or P must be followed by an M, so a lone trailing letter fails.
               if( position >= length ){
                  format = -1;
                  break;
               }

               // PM adds 12 to the hour already stored by the first colon.
               if( ( ch == 'p' ) || ( ch == 'P' ) ){
                  hour += 12;
               }

               ch = dateString.charAt( position++ );
               if( ( ch != 'm' ) && ( ch != 'M' ) ){
                  format = -1;
                  break;
               }
               else if( state == 5 ){
                  minute = number;
               }
               else if( state == 6 ){
                  second = number;
               }
               else{
                  format = -1;
                  break;
               }
               afterSpace = false;
               number = -1;
               digitCount = 0;
               state  = 7;
            }
            else{
               format = -1;
               break;
            }
         }while( position != length );

         // With nothing pending, the text is complete only after AM/PM; otherwise the pending
         // number finishes the year, minute or second, and a lone number such as "12" fails.
         if( !afterSpace && number == -1 ){
            if( ( state == 3 ) || ( state == 7 ) ){
               ;
            }
            else{
               format = -1;
            }
         }
         else{
            if( state == 2 ){
               year = number;
            }
            else if( state == 5 ){
               minute = number;
            }
            else if( state == 6 ){
               second = number;
            }
            else{
               format = -1;
            }
         }
         if( format == -1 ){
            throw new IllegalArgumentException();
         }

         // Consistency/Range Check
         if( year < 100 ){
            // Two-digit years map into 2000–2099, so "99" gives 2099.
            year += 2000;
         }
         // The default Calendar is lenient and uses the default time zone, so out-of-range fields
         // roll over instead of failing; the comparison below catches this, for example 31/02
         // rolls into March, DATE no longer reads 31, and the input is rejected.
         Calendar calendar = Calendar.getInstance();
         calendar.set( Calendar.DATE       , day    );
         calendar.set( Calendar.MONTH      , month -1);
         calendar.set( Calendar.YEAR       , year   );
         calendar.set( Calendar.HOUR_OF_DAY, hour   );
         calendar.set( Calendar.MINUTE     , minute );
         calendar.set( Calendar.SECOND     , second );
         calendar.set( Calendar.MILLISECOND,      0 );

         java.util.Date tmpDate = calendar.getTime();
         if( ( calendar.get( Calendar.DATE       ) != day    ) ||
             ( calendar.get( Calendar.MONTH      ) != month-1) ||
             ( calendar.get( Calendar.HOUR_OF_DAY) != hour   ) ||
             ( calendar.get( Calendar.MINUTE     ) != minute ) ){
             throw new IllegalArgumentException();
         }
         // Written only after every check passes, so a failed parse leaves date unchanged.
         date.setTime( tmpDate.getTime() );
         return format;
      }
      else{
         throw new IllegalArgumentException();
      }
   }


   /**
    * Midnight is tested first, so 1 Jan 1970 00:00:00 counts as date only; milliseconds are
    * ignored and the default time zone is used, as in parseDate.
    */
   public static int classifyDate( Date date ){
      // Returns  0 unless date was constructed solely from date or time information
      //          1 if Date Only, i.e. the time of day is 00:00:00
      //          2 if Time Only, i.e. the date is 1 Jan 1970

      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );

      int classification = 0;
      if( calendar.get( Calendar.HOUR_OF_DAY ) == 0 &&
               calendar.get( Calendar.MINUTE ) == 0 &&
               calendar.get( Calendar.SECOND ) == 0 ){
         classification = 1;
      }
      else if( calendar.get( Calendar.YEAR  ) == 1970 &&
               calendar.get( Calendar.MONTH ) == Calendar.JANUARY &&
               calendar.get( Calendar.DATE  ) == 1 ){
         classification = 2;
      }
      return classification;
   }


   /**
    * Format 1 writes the date, 2 writes the time, and 0 writes both separated by a space; any
    * other code returns "". Seconds are never written. Example: dateOrder 1, separator '-',
    * clockMode 1, 3 Apr 2024 09:05 and format 0 give "04-03-24 09:05AM", which parseDate reads
    * back.
    */
   public static String formatDate( Date date, int format ){
      Calendar calendar = Calendar.getInstance();
      calendar.setTime( date );

      StringBuffer  buffer = new StringBuffer();
      if( ( format == 1 ) || ( format == 0 ) ){
         int value;
         if( ( dateOrder == 0 ) || ( dateOrder == 2 ) ){
            value = calendar.get( Calendar.DATE );
         }
         else{
            value = calendar.get( Calendar.MONTH ) + 1;
         }
         if( value < 10 ){
            buffer.append('0');
         }
         buffer.append( value );
         buffer.append( dateSeparator );

         if( ( dateOrder == 0 ) || ( dateOrder == 2 ) ){
            value = calendar.get( Calendar.MONTH ) + 1;
         }
         else{
            value = calendar.get( Calendar.DATE );
         }
         if( value < 10 ){
            buffer.append('0');
         }
         buffer.append( value );
         buffer.append( dateSeparator );

         value = calendar.get( Calendar.YEAR );
         // For other orders the full year is written.
         if( ( dateOrder == 0 ) || ( dateOrder == 1 ) ){
            // 2005 becomes 5, and the padding below makes it "05".
            value = value % 100;
            if( value < 10 ){
               buffer.append('0');
            }
         }
         buffer.append( value );
      }
      if( ( format == 2 ) || ( format == 0 ) ){
         if( format == 0 ){
            buffer.append( ' ' );
         }

         int value;
         if( clockMode == 1 ){
            // HOUR runs from 0 to 11, and the AM/PM suffix below tells the halves apart.
            value = calendar.get( Calendar.HOUR  );
         }
         else{
            value = calendar.get( Calendar.HOUR_OF_DAY );
         }

         if( value < 10 ){
            buffer.append('0');
         }
         buffer.append( value );
         buffer.append( ':' );

         value = calendar.get( Calendar.MINUTE );
         if( value < 10 ){
            buffer.append('0');
         }
         buffer.append( value );
         if( clockMode == 1 ){
            if( calendar.get( Calendar.AM_PM ) == Calendar.AM ){
               buffer.append( "AM" );
            }
            else{
               buffer.append( "PM" );
            }
         }
      }
      return buffer.toString();
   }


   public final static DecimalNumber toEpochTime( Date date ){
      // Divides the millisecond count by the 86,400,000 ms in a day, giving days since the epoch;
      // fromEpochTime multiplies by the same constant to reverse it.
      return new DecimalNumber( date.getTime() ).divideByLong( 24L * 60L * 60L * 1000L );
   }
   public final static Date fromEpochTime( DecimalNumber epochTime ){
      DecimalNumber milliseconds = epochTime.multiplyByLong( 24L * 60L * 60L * 1000L );
      return new Date( milliseconds.toLong() );
   }
   public final static Boolean toBooleanObject( boolean  booleanValue ){
   // Immutable BooleanValues
      return booleanValue ? TRUE : FALSE;
   }
   /**
    * The match ignores case because of toUpperCase in the default locale; null or any other text
    * throws.
    */
   public static Boolean parseBoolean( String value  ) throws IllegalArgumentException{
      if( value != null ){
          value  = value.toUpperCase();
          if( "TRUE".equals( value ) ){
             return TRUE;
          }
          else if( "FALSE".equals( value ) ){
             return FALSE;
          }
      }
      throw new IllegalArgumentException();
   }


   /**
    * Writes two uppercase ASCII hex digits per byte, high nibble first, so 0x3C gives '3' then
    * 'C'; masking before the shift stops a negative byte's sign from spreading.
    */
   public static byte[] toHex( byte[] data ){
      byte[] hex = new byte[ 2 * data.length ];
      for( int i=0,j=0; i < data.length;  i++ ){
         hex[j++] = hexDigit( (data[i] & 0xf0) >> 4 );
         hex[j++] = hexDigit( data[i] & 0x0f );
      }
      return hex;
   }

   /**
    * Expects 0–15; there is no range check, so other values give other characters.
    */
   public static byte hexDigit( int binaryDigit ){
      if( binaryDigit < 10 ){
         return (byte) ( '0' + binaryDigit );
      }
      else{
         return (byte) ( 'A' + binaryDigit - 10);
      }
   }

   /**
    * After a non-empty string, n delimiters always give n+1 pieces, empty ones included; "a,,b,"
    * adds "a", "", "b" and "".
    */
   public static void splitInto( String string, Vector vector, char delimiter ){
       //Parses the String 'string' and adds each delimited substring to the Vector 'vector'
       //Preserves all delimited substrings; therefore if 'string' has length 0, 'vector' is never extended

      if( string.length() == 0 ){
         return;
      }
      int nextDelimiter,
                index = 0;

      while( index < string.length() ){
         nextDelimiter = string.indexOf( delimiter, index );
         if( nextDelimiter == -1 ){
            vector.addElement( string.substring( index ) );
            break;
         }
         vector.addElement( string.substring( index, nextDelimiter ) );
         index = nextDelimiter + 1;
      }
      // A trailing delimiter leaves index at the end of the string, so the last empty piece is
      // added here.
      if( index == string.length() ){
         vector.addElement( "" );
      }
   }


   /**
    * Sorts ascending by compareTo when isOrderedByASCII is true and descending otherwise; lengths
    * 0 and 1 change nothing, and null elements throw. Example, ascending ["b","a"]: "a" is held,
    * "b" shifts right, j stops at beginIndex, and "a" is written at index 0.
    */
   public static void insertionSort( String[] array, boolean isOrderedByASCII, int beginIndex, int length ){
      // Sorts String[] array between array indices beginIndex and (beginIndex+length-1)
      int lastIndex = beginIndex + length;
      for( int i = beginIndex + 1; i < lastIndex; i++ ){
          
         String value    = array[ i       ],
                left     = array[ i  -1   ];
         int    j        =         i;
         boolean moveLeft = isOrderedByASCII ? ( value.compareTo( left ) <= 0 ) :
                                               ( value.compareTo( left ) >= 0 );
         while( moveLeft ){
            array[ j ] = left;
            // Stops at beginIndex so the scan never reads before the range.
            if( beginIndex == j - 1 ){
               j--;
               break;    
            }
            else{
               --j;
               left = array[ j - 1 ];
            }
            moveLeft = isOrderedByASCII ? ( value.compareTo( left ) <= 0 ) :
                                          ( value.compareTo( left ) >= 0 );
         }
         array[ j ] = value;
      }
   }
}
