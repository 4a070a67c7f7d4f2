/*
 * Keeps accounts in the shared State. Registration needs an SMS code of type "1", which is only
 * sent to an unregistered number. A password reset needs one of type "2", which is only sent to a
 * registered number. Login and registration both record the caller's push client id under the
 * user's id.
 */
package server;

/**
 * Login, registration with an SMS code, password reset, and the config values (getSystemDatas).
 */
public class AccountApi {
	private final State state;

	public AccountApi(State state) {
		this.state = state;
	}

	public void register(Routes routes) {
		routes.add("/mlwh-app/login/newlogin.do", this::login);
		routes.add("/mlwh-app/newRegister/getValiCode.do", this::getValiCode);
		routes.add("/mlwh-app/newRegister/userRegister.do", this::userRegister);
		routes.add("/mlwh-app/register/resetPwd.do", this::resetPwd);
		routes.add("/mlwh-app/library/getSystemDatas.do", this::getSystemDatas);
	}

	Reply login(Request request) {
		User user = state.usersByPhone.get(request.param("userName"));
		if (user == null || !user.pwd.equals(request.param("pwd"))) {
			return Reply.fail("用户名或密码错误");
		}
		state.clientIds.put(user.id, request.param("clientId"));
		return Reply.ok(user);
	}

	Reply getValiCode(Request request) {
		String phone = request.param("userName");
		String type = request.param("type");
		boolean registered = state.usersByPhone.containsKey(phone);
		if (!"1".equals(type) && !"2".equals(type)) {
			return Reply.fail("参数错误");
		}
		if ("1".equals(type) && registered) {
			return Reply.fail("该手机号已注册");
		}
		if ("2".equals(type) && !registered) {
			return Reply.fail("该手机号未注册");
		}
		state.sendSmsCode(phone, type);
		return Reply.ok();
	}

	Reply userRegister(Request request) {
		String phone = request.param("userName");
		if (state.usersByPhone.containsKey(phone)) {
			return Reply.fail("该手机号已注册");
		}
		if (!state.useSmsCode(phone, "1", request.param("valiCode"))) {
			return Reply.fail("验证码错误");
		}
		User user = new User();
		user.id = state.newUserId();
		user.userName = phone;
		user.mobileNo = phone;
		user.nickname = "用户" + phone.substring(Math.max(0, phone.length() - 4));
		user.pwd = request.param("pwd");
		state.addUser(user);
		state.clientIds.put(user.id, request.param("clientId"));
		return Reply.ok(user);
	}

	Reply resetPwd(Request request) {
		User user = state.usersByPhone.get(request.param("userName"));
		if (user == null) {
			return Reply.fail("该手机号未注册");
		}
		if (!state.useSmsCode(user.mobileNo, "2", request.param("valiCode"))) {
			return Reply.fail("验证码错误");
		}
		user.pwd = request.param("pwd");
		return Reply.ok();
	}

	Reply getSystemDatas(Request request) {
		String value = state.systemData.get(request.param("key"));
		if (value == null) {
			return Reply.fail("没有该数据");
		}
		return Reply.ok(value);
	}
}
