/*
 * Defines a fixed catalogue of predefined Node constants that other graph code can refer to by
 * name instead of building identifiers itself. Every constant is a public static final field
 * created once when the class initializes. Most use a four-argument Node constructor whose first
 * two arguments are 0. The third argument selects a family: plain 0 for the edge markers, or
 * STANDARD_NODE_SUBID plus a small offset for the property, REST, HTTP, API-description,
 * call-state, arithmetic, conversion, authorization and utility families. The fourth argument then
 * numbers members within that family, and the class holds no methods and no mutable state.
 */
package com.prilaren.graph;

import com.prilaren.gnid.GnidScope;

/**
 * Holds only static fields, so callers reach each constant as StandardNodes.NAME without creating
 * an instance.
 */
public class StandardNodes {

  /**
   * One shared GnidScope built with argument 0; being static final, every reader of this field
   * sees the same instance once the class is initialized.
   */
  public static final GnidScope standardNodeScope = new GnidScope(0);

  /**
   * Offset added to the third Node argument of every integer-built constant after TRUE, which
   * keeps those family values (1_000_003 and up) well apart from the 0 and 1 used by ANY through
   * TRUE. As a compile-time constant, an expression such as STANDARD_NODE_SUBID + 3 folds to
   * 1_000_003 when compiled.
   */
  public final static int STANDARD_NODE_SUBID = 1_000_000;

  /**
   * boolean logic:
   *
   */
  public static final Node ANY = new Node(0, 0, 0, 1);

  /**
   * EQ_EDGES through REMOVE_EDGE_PRIO continue ANY's pattern, with third argument 0 and no offset,
   * and a fourth argument counting up from 2 to 8, so each marker differs from its neighbours only
   * in that last value.
   */
  public static final Node EQ_EDGES = new Node(0, 0, 0, 2);

  public static final Node EQ_NODE = new Node(0, 0, 0, 3);

  public static final Node IF_EDGE = new Node(0, 0, 0, 4);

  /**
   * Each create and remove marker has a PRIO twin whose fourth argument is one higher, for example
   * CREATE_EDGE at 5 and CREATE_EDGE_PRIO at 6.
   */
  public static final Node CREATE_EDGE = new Node(0, 0, 0, 5);
  public static final Node CREATE_EDGE_PRIO = new Node(0, 0, 0, 6);

  public static final Node REMOVE_EDGE = new Node(0, 0, 0, 7);
  public static final Node REMOVE_EDGE_PRIO = new Node(0, 0, 0, 8);

  /**
   * FALSE and TRUE use the six-argument constructor, share their first five arguments (0, 0, 1, 1,
   * 0) and differ only in the last, 0 versus 1.
   */
  public static final Node FALSE = new Node(0, 0, 1, 1, 0, 0);
  public static final Node TRUE = new Node(0, 0, 1, 1, 0, 1);

  /**
   * Properties:
   */

  public static final Node NUMBER_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 0);
  /**
   * Together with NUMBER_TYPE at member 0, the type markers fill family STANDARD_NODE_SUBID + 3
   * with members 0 through 7, ending at POSTPARAMETERS_TYPE.
   */
  public static final Node STRING_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 1);
  public static final Node INTEGER_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 2);
  public static final Node ARRAY_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 3);
  public static final Node BOOLEAN_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 4);
  public static final Node OBJECT_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 5);
  public static final Node FILE_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 6);
  public static final Node POSTPARAMETERS_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 3, 7);
  /**
   * KEY and VALUE form their own family at offset 4 and start at member 6 rather than 0.
   */
  public static final Node KEY = new Node(0, 0, STANDARD_NODE_SUBID + 4, 6);
  public static final Node VALUE = new Node(0, 0, STANDARD_NODE_SUBID + 4, 7);

  /**
   * Format markers use offset 5, members 0 through 7, with URL sharing this family with the
   * numeric and encoding formats.
   */
  public static final Node URL = new Node(0, 0, STANDARD_NODE_SUBID + 5, 0);
  public static final Node DOUBLE_FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 5, 1);
  public static final Node FLOAT_FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 5, 2);
  public static final Node UINT8_FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 5, 3);
  public static final Node UINT16_FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 5, 4);
  public static final Node BASE64_FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 5, 5);
  public static final Node URLENCODED_FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 5, 6);
  public static final Node E164_FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 5, 7);

  /* REST: */
  public static final Node JSON = new Node(0, 0, STANDARD_NODE_SUBID + 6, 0);
  /**
   * FILE and FILE_MULTIPART follow JSON, which is member 0, as members 1 and 2 of the offset-6
   * family.
   */
  public static final Node FILE = new Node(0, 0, STANDARD_NODE_SUBID + 6, 1);
  public static final Node FILE_MULTIPART = new Node(0, 0, STANDARD_NODE_SUBID + 6, 2);

  /** PDM **/
  public final static Node HTTP_REQUEST = new Node(0, 0, STANDARD_NODE_SUBID + 9, 0);
  /**
   * After HTTP_REQUEST at member 0, the GET, PUT, POST and DELETE markers take members 1 to 4, and
   * the body, headers and response markers follow at 5 to 7, all in the offset-9 family.
   */
  public final static Node HTTP_REQUEST_GET = new Node(0, 0, STANDARD_NODE_SUBID + 9, 1);
  public final static Node HTTP_REQUEST_PUT = new Node(0, 0, STANDARD_NODE_SUBID + 9, 2);
  public final static Node HTTP_REQUEST_POST = new Node(0, 0, STANDARD_NODE_SUBID + 9, 3);
  public final static Node HTTP_REQUEST_DELETE = new Node(0, 0, STANDARD_NODE_SUBID + 9, 4);
  public final static Node HTTP_REQUEST_BODY = new Node(0, 0, STANDARD_NODE_SUBID + 9, 5);
  public final static Node HTTP_REQUEST_HEADERS = new Node(0, 0, STANDARD_NODE_SUBID + 9, 6);
  public final static Node HTTP_RESPONSE = new Node(0, 0, STANDARD_NODE_SUBID + 9, 7);


  /**
   * The offset-10 family is the largest, running from member 0 here to member 59 at
   * ELEMENTS_VALUES. Not every value in that range is taken, so a new member must be checked
   * against all existing fourth arguments in this block.
   */
  public final static Node GLOBAL_PLACEHOLDER = new Node(0, 0, STANDARD_NODE_SUBID + 10, 0);
  public final static Node INPUT = new Node(0, 0, STANDARD_NODE_SUBID + 10, 1);
  public final static Node INPUTS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 2);
  public final static Node OUTPUTS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 3);
  public final static Node OUTPUT = new Node(0, 0, STANDARD_NODE_SUBID + 10, 4);
  public final static Node LOCAL_PLACEHOLDER = new Node(0, 0, STANDARD_NODE_SUBID + 10, 5);
  public final static Node PLACEHOLDER = new Node(0, 0, STANDARD_NODE_SUBID + 10, 6);
  public final static Node OPERATIONS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 7);
  public final static Node OPERATION = new Node(0, 0, STANDARD_NODE_SUBID + 10, 8);
  public final static Node API = new Node(0, 0, STANDARD_NODE_SUBID + 10, 9);


  public final static Node APIS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 10);

  public final static Node GLOBAL_PLACEHOLDERS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 11);
  public final static Node LOCAL_PLACEHOLDERS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 12);

  /**
   * REQUEST and RESPONSE take members 14 and 15 of the offset-10 family; no field in this block
   * uses 13.
   */
  public final static Node REQUEST = new Node(0, 0, STANDARD_NODE_SUBID + 10, 14);
  public final static Node RESPONSE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 15);

  public final static Node RESOURCES = new Node(0, 0, STANDARD_NODE_SUBID + 10, 16);
  public final static Node RESOURCE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 17);
  public final static Node CATEGORIES = new Node(0, 0, STANDARD_NODE_SUBID + 10, 18);
  public final static Node DEVICECATEGORY = new Node(0, 0, STANDARD_NODE_SUBID + 10, 18);
  public final static Node RESOURCE_NAME = new Node(0, 0, STANDARD_NODE_SUBID + 10, 19);
  public final static Node COMPANY = new Node(0, 0, STANDARD_NODE_SUBID + 10, 20);
  public static final Node BODY_INFO = new Node(0, 0, STANDARD_NODE_SUBID + 10, 21);
  public static final Node METHOD = new Node(0, 0, STANDARD_NODE_SUBID + 10, 22);
  public static final Node HEADERS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 23);
  public static final Node HEADER = new Node(0, 0, STANDARD_NODE_SUBID + 10, 24);
  public static final Node ACTIONS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 25);
  public static final Node SERVICE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 26);
  public static final Node ACTION = new Node(0, 0, STANDARD_NODE_SUBID + 10, 27);
  public static final Node INFORMATION_ENTITY = new Node(0, 0, STANDARD_NODE_SUBID + 10, 28);
  public static final Node UNIT = new Node(0, 0, STANDARD_NODE_SUBID + 10, 29);
  public static final Node FORMAT = new Node(0, 0, STANDARD_NODE_SUBID + 10, 30);
  public static final Node TIME_ENTITY = new Node(0, 0, STANDARD_NODE_SUBID + 10, 31);
  public static final Node GROUNDING = new Node(0, 0, STANDARD_NODE_SUBID + 10, 32);
  public static final Node MODEL = new Node(0, 0, STANDARD_NODE_SUBID + 10, 33);
  public static final Node PROFILE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 34);
  public static final Node PROTOCOL = new Node(0, 0, STANDARD_NODE_SUBID + 10, 35);
  public static final Node VERSION = new Node(0, 0, STANDARD_NODE_SUBID + 10, 36);
  public static final Node BASE_URL = new Node(0, 0, STANDARD_NODE_SUBID + 10, 37);
  public static final Node BODY_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 38);
  public static final Node PATH = new Node(0, 0, STANDARD_NODE_SUBID + 10, 39);
  public static final Node QUERY = new Node(0, 0, STANDARD_NODE_SUBID + 10, 40);
  public static final Node RESPONSE_INFO = new Node(0, 0, STANDARD_NODE_SUBID + 10, 41);
  public static final Node RESPONSE_TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 42);
  public static final Node TAGS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 43);
  public static final Node TIME_INSTANT = new Node(0, 0, STANDARD_NODE_SUBID + 10, 44);
  public static final Node TIME_INTERVAL = new Node(0, 0, STANDARD_NODE_SUBID + 10, 45);
  public static final Node DISTANCE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 46);
  public static final Node FROM = new Node(0, 0, STANDARD_NODE_SUBID + 10, 47);
  public static final Node TO = new Node(0, 0, STANDARD_NODE_SUBID + 10, 48);
  public static final Node QUERY_PARAM = new Node(0, 0, STANDARD_NODE_SUBID + 10, 49);
  public static final Node OPTIONAL = new Node(0, 0, STANDARD_NODE_SUBID + 10, 50);
  public static final Node TYPE = new Node(0, 0, STANDARD_NODE_SUBID + 10, 51);
  public static final Node ITEMS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 52);
  public static final Node HTTP = new Node(0, 0, STANDARD_NODE_SUBID + 10, 53);
  public static final Node PROPERTY_KEY = new Node(0, 0, STANDARD_NODE_SUBID + 10, 54);
  public static final Node ELEMENTS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 55);
  public static final Node KEYWORDS = new Node(0, 0, STANDARD_NODE_SUBID + 10, 56);
  public static final Node ELEMENTS_VALUES = new Node(0, 0, STANDARD_NODE_SUBID + 10, 59);
  /**
   * TAG is built through the single-String constructor instead of integer arguments, so it sits
   * outside the family numbering that every other constant here follows.
   */
  public static final Node TAG = new Node("1337.0");



  /**
   * REST call markers use offset 11, numbered 0 to 3 in the order init, in progress, finish, done.
   */
  public static final Node REST_CALL_INIT = new Node(0, 0, STANDARD_NODE_SUBID + 11, 0);
  public static final Node REST_CALL_IN_PROGRESS = new Node(0, 0, STANDARD_NODE_SUBID + 11, 1);
  public static final Node REST_CALL_FINISH = new Node(0, 0, STANDARD_NODE_SUBID + 11, 2);
  public static final Node REST_CALL_DONE = new Node(0, 0, STANDARD_NODE_SUBID + 11, 3);

  /**
   * Arithmetic markers use offset 12, members 0 to 5. CONVERTING below also belongs to offset 12,
   * as member 6, while the other conversion markers use offset 13.
   */
  public static final Node ARITHMETIC_INPUT = new Node(0, 0, STANDARD_NODE_SUBID + 12, 0);
  public static final Node ARITHMETIC_INPUT_INVERSED = new Node(0, 0, STANDARD_NODE_SUBID + 12, 1);
  public static final Node ARITHMETIC_CORE = new Node(0, 0, STANDARD_NODE_SUBID + 12, 2);
  public static final Node ARITHMETIC_OUTPUT = new Node(0, 0, STANDARD_NODE_SUBID + 12, 3);
  public static final Node ADDITION = new Node(0, 0, STANDARD_NODE_SUBID + 12, 4);
  public static final Node MULTIPLICATION = new Node(0, 0, STANDARD_NODE_SUBID + 12, 5);

  /** Converting **/
  public static final Node CONVERTING = new Node(0, 0, STANDARD_NODE_SUBID + 12, 6);
  /**
   * Conversion markers use offset 13, members 0 to 3, and ALL_CONVERTED under the sub-composition
   * heading continues the same family as member 4.
   */
  public static final Node CONVERSION_SOURCE = new Node(0, 0, STANDARD_NODE_SUBID + 13, 0);
  public static final Node CONVERSION_TARGET = new Node(0, 0, STANDARD_NODE_SUBID + 13, 1);
  public static final Node FINISH = new Node(0, 0, STANDARD_NODE_SUBID + 13, 2);
  public static final Node CONVERTED = new Node(0, 0, STANDARD_NODE_SUBID + 13, 3);
  /** Sub-composition **/
  public static final Node ALL_CONVERTED = new Node(0, 0, STANDARD_NODE_SUBID + 13, 4);

  /** Authorization **/
  public static final Node AUTHORIZATION = new Node(0, 0, STANDARD_NODE_SUBID + 14, 0);
  /**
   * Authorization family at offset 14: AUTHORIZATION is member 0, and the OAuth2, URL, list,
   * answer and refresh markers take members 1 to 6.
   */
  public static final Node OAUTH2AUTHORIZATION_CODE = new Node(0, 0, STANDARD_NODE_SUBID + 14, 1);
  public static final Node AUTHORIZATION_URL = new Node(0, 0, STANDARD_NODE_SUBID + 14, 2);
  public static final Node TOKEN_URL = new Node(0, 0, STANDARD_NODE_SUBID + 14, 3);
  public static final Node AUTHORIZATIONS = new Node(0, 0, STANDARD_NODE_SUBID + 14, 4);
  public static final Node AUTHORIZATION_ANSWER = new Node(0, 0, STANDARD_NODE_SUBID + 14, 5);
  public static final Node REFRESH_TOKEN_URL = new Node(0, 0, STANDARD_NODE_SUBID + 14, 6);

  /** Standard call **/
  public static final Node AUTHORIZATION_CALL = new Node(0, 0, STANDARD_NODE_SUBID + 15, 6);
  /**
   * The standard-call family at offset 15 starts at member 6 with AUTHORIZATION_CALL and runs to
   * 19, and no field in this block uses member 11.
   */
  public static final Node HTTP_PORT = new Node(0, 0, STANDARD_NODE_SUBID + 15, 7);
  public static final Node HTTPS_PORT = new Node(0, 0, STANDARD_NODE_SUBID + 15, 8);
  public static final Node KEY_STORE_PATH = new Node(0, 0, STANDARD_NODE_SUBID + 15, 9);
  public static final Node KEY_STORE_PASSWORD = new Node(0, 0, STANDARD_NODE_SUBID + 15, 10);
  public static final Node FIRE = new Node(0, 0, STANDARD_NODE_SUBID + 15, 12);
  public static final Node TOKEN_CALLBACK = new Node(0, 0, STANDARD_NODE_SUBID + 15, 13);
  public static final Node API_NAME = new Node(0, 0, STANDARD_NODE_SUBID + 15, 14);
  public static final Node AUTHORIZATION_URI_REDIRECT = new Node(0, 0, STANDARD_NODE_SUBID + 15, 15);
  public static final Node AUTHORIZATION_URI_REDIRECT_PATTERN = new Node(0, 0, STANDARD_NODE_SUBID + 15, 16);
  public static final Node AUTHORIZATION_URI_REDIRECT_RECEIVED = new Node(0, 0, STANDARD_NODE_SUBID + 15, 17);
  public static final Node AUTHORIZE = new Node(0, 0, STANDARD_NODE_SUBID + 15, 18);
  public static final Node AUTHORIZATION_START_LOGIN = new Node(0, 0, STANDARD_NODE_SUBID + 15, 19);

  /** Utils **/
  public final static Node INDEX = new Node(0, 0, STANDARD_NODE_SUBID + 19, 0);

  /**
   * EXCEPTION is member 0 of offset 20, following INDEX at offset 19. Offsets 7, 8 and 16 to 18
   * appear in no field here, so the families are not contiguous and a new family needs its offset
   * checked against every one above.
   */
  public final static Node EXCEPTION = new Node(0, 0, STANDARD_NODE_SUBID + 20, 0);


}
