// Stand-in for the service-virtualization host's class, which no registry serves: not the real one.
package com.itko.util;

import java.util.ArrayList;

public class ParameterList extends ArrayList<Parameter> {
}
