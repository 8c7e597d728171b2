package com.melsania.utils;

import java.util.BitSet;

/** A class that represents an array of bits of a fixed size, over which a
 *  shift operation is performed. Essentially a bounded size moving window
 *  on an array. <br>
 *
 */
public class CyclicBitArray {

  /**
   * Capacity is fixed at size, since resize does nothing.
   */
  public CyclicBitArray(int size) {
    totalBitsInArray = size;

    bitSet = new BitSet(size);

    totalNumberOfBitsCurrentlySet = 0;

    indexOfCurrentElement = 0;

    bitsUsedSoFar = 0;

  }

  /** insert value into array, override oldest element in array
   * 
   * @param valueToInsert new value to add to array
   * @return the value which has just been overwritten
   */
  public boolean shiftAndUpdate(boolean valueToInsert) {


    // Oldest values are replaced only once the window is full. Before then the returned bit is an
    // unused slot, which reads false.
    boolean overWrite = (bitsUsedSoFar == totalBitsInArray);

    /*
     * overwrite the bit which was set the totalBitsInArray quanta ago
     */

    boolean retVal = bitSet.get(indexOfCurrentElement);
    bitSet.set(indexOfCurrentElement++, valueToInsert);

    if (!overWrite) {
      bitsUsedSoFar++;
    }

    if (indexOfCurrentElement == totalBitsInArray) {
      indexOfCurrentElement = 0;
    }

    // The count drops only when a true bit actually leaves the full window, and it rises for each
    // true value inserted.
    if (retVal && overWrite) totalNumberOfBitsCurrentlySet--;

    if (valueToInsert) totalNumberOfBitsCurrentlySet++;

    return retVal;

  }



  /** get <code>index</code><sup>th</sup> element before current
   *
   * @param index number of shifts back
   * @return value before the current value from this array
   */
  public boolean getNthElementBefore(int index) {



    // Index 0 is the most recent value. For example, with size 4 and current index 1, index 0
    // reads slot (4+1-0-1)%4 = 0. Indexes beyond the history return false.
    if (index < bitsUsedSoFar) {

      return bitSet.get((totalBitsInArray + indexOfCurrentElement - index - 1) %
                        totalBitsInArray);
    } else return false;

  }

  /**
   * 
   * @return the total number of bits which are currently set in this array
   */
  public int getTotalNumberOfBitsSet() {
    return totalNumberOfBitsCurrentlySet;

  }


  /**
   * @return maximum history of values retained by the array
   */
  public int length() {

    // This is the number of valid entries, capped at the capacity.
    if (bitsUsedSoFar < totalBitsInArray) return bitsUsedSoFar;
    else return totalBitsInArray;

  }

  public void resize() {

  }


  @Override
  public String toString() {

    StringBuilder text = new StringBuilder();
    StringBuilder caretLine = new StringBuilder();

    text.append("Size = " + totalBitsInArray + " used " +
               totalNumberOfBitsCurrentlySet + "\n{");

    caretLine.append(" ");


    for (int i = 0; i < totalBitsInArray; i++) {

      char rep = ' ';

      // Shows storage order rather than insertion order. The caret marks the slot that will be
      // written next.
      if (i < bitsUsedSoFar) {

        rep = bitSet.get(i) ? 'T' : 'F';

      }

      text.append("" + rep);

      caretLine.append("" + ((i == indexOfCurrentElement) ? '^' : ' '));

      if (i < totalBitsInArray - 1) {

        text.append(",");
        caretLine.append(" ");
      }

    }

    text.append("}\n");

    text.append(caretLine);

    return text.toString();
  }


  BitSet  bitSet;
  int     indexOfCurrentElement;
  int     bitsUsedSoFar;
  int     totalBitsInArray;
  int     totalNumberOfBitsCurrentlySet;

}
