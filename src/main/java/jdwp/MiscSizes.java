package jdwp;

/* Sizes in bytes of JDWP types and identifiers
 */

public interface MiscSizes
{
    // types sizes
    int BYTE_SIZE = 1;
    int BOOLEAN_SIZE = 1;
    int SHORT_SIZE = 2;
    int INT_SIZE = 4;
    int LONG_SIZE = 8;
    int TYPE_TAG_SIZE = 1;
  int LOCATION_INDEX_SIZE = LONG_SIZE;

  // id sizes
  int FIELD_ID_SIZE = LONG_SIZE;
  int METHOD_ID_SIZE = LONG_SIZE;
  int OBJECT_ID_SIZE = INT_SIZE;
  int TAGGED_OBJECT_ID_SIZE = INT_SIZE + BYTE_SIZE;
  int REFERENCE_ID_SIZE = INT_SIZE;
  int FRAME_ID_SIZE = LONG_SIZE;
  int THREAD_ID_SIZE = INT_SIZE;

  // special size: typeTag, classId, realMethodClassId, methodId, index
  int LOCATION_SIZE = TYPE_TAG_SIZE + INT_SIZE + INT_SIZE + INT_SIZE + LOCATION_INDEX_SIZE;

  int THREADS_FRAME_WIDTH = 6;
}
