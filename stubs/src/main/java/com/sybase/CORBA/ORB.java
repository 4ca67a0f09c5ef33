/*
 * Only string_to_object and the two set_parameters overrides return; the manager returned opens
 * sessions and components inside this JVM.
 */
package com.sybase.CORBA;

import java.applet.Applet;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.OutputStream;

/**
 * Stand-in for the EAServer client ORB (named by org.omg.CORBA.ORBClass): string_to_object gives a
 * reference to the session manager at the provider URL, which SessionManager.ManagerHelper
 * narrows. Every other ORB operation is refused with NO_IMPLEMENT.
 */
public class ORB extends org.omg.CORBA.ORB
{
	@Override
	public org.omg.CORBA.Object string_to_object(String providerURL)
	{
		// Any string gives a Manager and nothing is contacted or parsed, unlike a real ORB, which
		// turns a stringified reference into a remote object reference.
		return new SessionManager.Manager(providerURL);
	}

	/**
	 * Arguments and properties are ignored, so ORB.init settings have no effect on this stub.
	 */
	@Override
	protected void set_parameters(String[] args, Properties props)
	{
	}

	@Override
	protected void set_parameters(Applet app, Properties props)
	{
	}

	@Override public String[] list_initial_services() { throw new NO_IMPLEMENT(); }
	@Override public org.omg.CORBA.Object resolve_initial_references(String name) { throw new NO_IMPLEMENT(); }
	@Override public String object_to_string(org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
	@Override public NVList create_list(int count) { throw new NO_IMPLEMENT(); }
	@Override public NamedValue create_named_value(String name, Any value, int flags) { throw new NO_IMPLEMENT(); }
	@Override public ExceptionList create_exception_list() { throw new NO_IMPLEMENT(); }
	@Override public ContextList create_context_list() { throw new NO_IMPLEMENT(); }
	@Override public Context get_default_context() { throw new NO_IMPLEMENT(); }
	@Override public Environment create_environment() { throw new NO_IMPLEMENT(); }
	@Override public OutputStream create_output_stream() { throw new NO_IMPLEMENT(); }
	@Override public void send_multiple_requests_oneway(Request[] req) { throw new NO_IMPLEMENT(); }
	@Override public void send_multiple_requests_deferred(Request[] req) { throw new NO_IMPLEMENT(); }
	@Override public boolean poll_next_response() { throw new NO_IMPLEMENT(); }
	@Override public Request get_next_response() { throw new NO_IMPLEMENT(); }
	@Override public TypeCode get_primitive_tc(TCKind tcKind) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_struct_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_union_tc(String id, String name, TypeCode type, UnionMember[] members) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_enum_tc(String id, String name, String[] members) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_alias_tc(String id, String name, TypeCode type) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_exception_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_interface_tc(String id, String name) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_string_tc(int bound) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_wstring_tc(int bound) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_sequence_tc(int bound, TypeCode type) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw new NO_IMPLEMENT(); }
	@Override public TypeCode create_array_tc(int length, TypeCode type) { throw new NO_IMPLEMENT(); }
	@Override public Any create_any() { throw new NO_IMPLEMENT(); }
}
