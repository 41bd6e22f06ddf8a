/*
 * atiltphysics: the native physics world behind ATiltGameWorld, on Box2D 2.4.
 *
 * Units. Java passes 16.16 fixed point board pixels, map coordinates with y down; gravity and
 * velocities are y up. Inside, one metre is one ball diameter (the diameter given to
 * jniInitializeWorld), so the ball is 1 m wide, the size Box2D handles best, and y points up.
 * Gravity (up to 30), the velocity cap (28) and the impulse threshold (2) are in these units.
 * Angles are degrees counter-clockwise on screen, which is Box2D's positive angle in a y-up world.
 *
 * Holes and goals are no bodies. When the ball centre comes inside a hole or goal circle the ball
 * sinks: for SINK_TIME seconds it is drawn to the centre and its drawn size falls to SUNK_SCALE,
 * then jniCallback_ballUnderBoard fires. Java rebuilds the ball flagged isUnderBoard; that ball
 * collides with nothing, is kept inside the hole it fell into and never sinks again.
 *
 * There is one world per process. Every entry point takes one lock; jniStep lets it go while Java
 * runs a callback, so the callback (or another thread) may call back in.
 */
#include <jni.h>
#include <box2d/box2d.h>
#include <algorithm>
#include <cmath>
#include <mutex>
#include <vector>

namespace {

const double FX = 65536.0;           // 16.16 fixed point one
const double DEG = M_PI / 180.0;
const float SINK_TIME = 0.25f;       // seconds from the centre entering a hole to under the board
const float SUNK_SCALE = 0.85f;      // drawn size at the end, the size Java rebuilds the ball at
const double MAX_CATCH_UP = 1.0;     // most simulated seconds one jniStep may run
const uintptr_t TAG_WALL = 1;        // fixture user data of walls, stationary or turning
const int PIECE_TYPE_HOLE = 2, PIECE_TYPE_GOAL = 3;

struct Hole { b2Vec2 centre; float radius; int type; };

struct PatternStep { float velocity, degrees, duration; };

struct RotationGroup
{
	b2Body* body = nullptr;
	b2Vec2 pivot;
	float velocity = 0, startingAngle = 0;   // degrees per second, degrees
	int numSteps = 0;
	bool repeat = false;
	PatternStep steps[4] = {};
	double angle = 0;                        // degrees, where the body is headed this step
	int stepIndex = 0;
	double stepTime = 0;
	bool done = false;
};

class ContactRecorder : public b2ContactListener
{
public:
	void BeginContact (b2Contact* contact) override;
	void PostSolve (b2Contact* contact, const b2ContactImpulse* impulse) override;
};

struct World
{
	b2World* world = nullptr;
	b2Body* walls = nullptr;                 // one static body holds every stationary wall
	b2Body* ball = nullptr;
	ContactRecorder contacts;
	float ppm = 16;                          // board pixels per metre
	float timeStep = 1.0f / 60.0f, velocityCap = 0, impulseThreshold = 0;
	int velocityIterations = 8, positionIterations = 3;
	jint width = 0, height = 0;
	std::vector<Hole> holes;
	std::vector<RotationGroup> groups;
	double accumulator = 0, clock = 0;
	bool touchedWall = false;
	float maxImpulse = 0;                    // largest ball-wall impulse of the current step
	float ballRadius = 0;
	b2Vec2 lastBallPosition;                 // reported while there is no ball
	bool underBoard = false, sinking = false;
	int sinkHole = -1;                       // the hole or goal the ball last sank into
	float sinkTime = 0;
	b2Vec2 anchor;                           // an under-board ball stays within anchorRadius of it
	float anchorRadius = 0;

	~World() { delete world; }
};

std::mutex s_lock;
World* s_world = nullptr;
unsigned s_generation = 0;                   // changes whenever the world is made or destroyed

float metres (jint fixed) { return (float)(fixed / FX / s_world->ppm); }
b2Vec2 toWorld (jint x, jint y) { return b2Vec2 (metres (x), -metres (y)); }
jint toFixed (float m) { return (jint)std::lround (m * s_world->ppm * FX); }

bool isBallWall (b2Contact* contact)
{
	b2Fixture* a = contact->GetFixtureA();
	b2Fixture* b = contact->GetFixtureB();
	b2Body* ball = s_world->ball;
	return (a->GetBody() == ball && TAG_WALL == b->GetUserData().pointer)
		|| (b->GetBody() == ball && TAG_WALL == a->GetUserData().pointer);
}

void ContactRecorder::BeginContact (b2Contact* contact)
{
	if (isBallWall (contact))
		s_world->touchedWall = true;
}

void ContactRecorder::PostSolve (b2Contact* contact, const b2ContactImpulse* impulse)
{
	if (!isBallWall (contact))
		return;
	for (int i = 0; i < impulse->count; ++i)
		s_world->maxImpulse = std::max (s_world->maxImpulse, impulse->normalImpulses[i]);
}

void addBox (b2Body* body, b2Vec2 centre, float halfWidth, float halfHeight)
{
	b2PolygonShape shape;
	shape.SetAsBox (halfWidth, halfHeight, centre, 0.0f);
	b2FixtureDef def;
	def.shape = &shape;
	def.friction = 0.2f;
	def.userData.pointer = TAG_WALL;
	body->CreateFixture (&def);
}

/**
 * Moves a group's pattern on by h seconds and returns the degrees turned meanwhile. A step turns
 * at its velocity until it has turned |degrees| (no limit when degrees is 0) and lasts duration
 * seconds; a step without a duration lasts as long as its turn. After the last step the pattern
 * starts over when it repeats, else the group stays where it is.
 */
double advancePattern (RotationGroup& group, double h)
{
	if (0 == group.numSteps)
		return group.velocity * h;

	double turned = 0;
	for (int guard = 0; h > 0 && !group.done && guard < 16; ++guard)
	{
		const PatternStep& step = group.steps[group.stepIndex];
		double speed = std::fabs (step.velocity);
		double turnTime = (0 != step.degrees && speed > 0) ? std::fabs (step.degrees) / speed : INFINITY;
		double length = step.duration > 0 ? step.duration : (std::isinf (turnTime) ? 0.0 : turnTime);
		turnTime = std::min (turnTime, length);
		double end = std::min (group.stepTime + h, length);
		turned += step.velocity * (std::min (end, turnTime) - std::min (group.stepTime, turnTime));
		h -= end - group.stepTime;
		group.stepTime = end;
		if (group.stepTime >= length)
		{
			group.stepTime = 0;
			if (++group.stepIndex == group.numSteps)
			{
				group.stepIndex = 0;
				group.done = !group.repeat;
			}
		}
	}
	return turned;
}

jint angleFixed (double degrees)
{
	double d = std::fmod (degrees, 360.0);
	if (d < 0)
		d += 360.0;
	jint fixed = (jint)std::lround (d * FX);
	return fixed >= 360 * 65536 ? fixed - 360 * 65536 : fixed;
}

void resetGroups()
{
	for (RotationGroup& group : s_world->groups)
	{
		group.angle = group.startingAngle;
		group.stepIndex = 0;
		group.stepTime = 0;
		group.done = false;
		if (group.body)
		{
			group.body->SetTransform (group.pivot, (float)(group.angle * DEG));
			group.body->SetAngularVelocity (0.0f);
		}
	}
}

/// Sets every group turning toward its angle at the end of the coming step.
void driveGroups (float dt)
{
	for (RotationGroup& group : s_world->groups)
	{
		if (!group.body)
			continue;
		if (std::fabs (group.angle) >= 360.0)
		{
			// Keeps the angles small; a whole turn moves nothing
			group.angle = std::fmod (group.angle, 360.0);
			group.body->SetTransform (group.pivot, (float)(group.angle * DEG));
		}
		group.angle += advancePattern (group, dt);
		group.body->SetAngularVelocity ((float)((group.angle * DEG - group.body->GetAngle()) / dt));
	}
}

/// Keeps the ball within the speed cap and an under-board ball within its hole.
void constrainBall()
{
	World& w = *s_world;
	b2Vec2 velocity = w.ball->GetLinearVelocity();
	float speed = velocity.Length();
	if (w.velocityCap > 0 && speed > w.velocityCap)
		w.ball->SetLinearVelocity ((w.velocityCap / speed) * velocity);

	if (!w.underBoard)
		return;
	b2Vec2 offset = w.ball->GetPosition() - w.anchor;
	float limit = std::max (0.0f, w.anchorRadius - w.ballRadius);
	float distance = offset.Length();
	if (distance <= limit)
		return;
	b2Vec2 direction = (distance > 0) ? (1.0f / distance) * offset : b2Vec2 (0, 0);
	w.ball->SetTransform (w.anchor + limit * direction, w.ball->GetAngle());
	velocity = w.ball->GetLinearVelocity();
	float outward = b2Dot (velocity, direction);
	if (outward > 0)
		w.ball->SetLinearVelocity (velocity - outward * direction);
}

} // namespace

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_com_dalrador_android_atilt_ATiltGameWorld_##name
#define LOCKED(fallback) std::lock_guard<std::mutex> guard (s_lock); if (!s_world) return fallback

JNI(void, jniInitializeWorld) (JNIEnv*, jobject, jint width, jint height, jint ballDiameter, jfloat timeStep,
	jint velocityCap, jint impulseThreshold, jint velocityIterations, jint positionIterations, jint numRotationGroups)
{
	std::lock_guard<std::mutex> guard (s_lock);
	delete s_world;
	s_world = new World();
	++s_generation;
	World& w = *s_world;
	if (ballDiameter > 0)
		w.ppm = (float)(ballDiameter / FX);
	if (timeStep > 0)
		w.timeStep = timeStep;
	w.velocityCap = (float)(velocityCap / FX);
	w.impulseThreshold = (float)(impulseThreshold / FX);
	w.velocityIterations = velocityIterations;
	w.positionIterations = positionIterations;
	w.width = width;
	w.height = height;
	w.groups.resize (std::max (0, (int)numRotationGroups));
	w.world = new b2World (b2Vec2 (0.0f, 0.0f));
	w.world->SetContactListener (&w.contacts);
	b2BodyDef def;
	w.walls = w.world->CreateBody (&def);
}

JNI(void, jniDestroyWorld) (JNIEnv*, jobject)
{
	LOCKED();
	delete s_world;
	s_world = nullptr;
	++s_generation;
}

JNI(void, jniAddBall) (JNIEnv*, jobject, jint, jint x, jint y, jint radius, jfloat density, jfloat restitution,
	jfloat damping, jboolean fixed, jboolean isUnderBoard)
{
	LOCKED();
	World& w = *s_world;
	if (w.ball)
		w.world->DestroyBody (w.ball);
	b2BodyDef def;
	def.type = fixed ? b2_staticBody : b2_dynamicBody;
	def.position = toWorld (x, y);
	def.linearDamping = damping;
	def.angularDamping = damping;
	def.allowSleep = false;              // gravity changes must always move it
	w.ball = w.world->CreateBody (&def);

	b2CircleShape shape;
	shape.m_radius = metres (radius);
	b2FixtureDef fixture;
	fixture.shape = &shape;
	fixture.density = density;
	fixture.restitution = restitution;
	fixture.friction = 0.2f;
	if (isUnderBoard)
		fixture.filter.maskBits = 0;     // under the board nothing touches it
	w.ball->CreateFixture (&fixture);

	w.ballRadius = shape.m_radius;
	w.underBoard = isUnderBoard;
	w.sinking = false;
	if (!isUnderBoard)
		w.sinkHole = -1;
	else if (w.sinkHole >= 0)
	{
		w.anchor = w.holes[w.sinkHole].centre;
		w.anchorRadius = w.holes[w.sinkHole].radius;
	}
	else
	{
		w.anchor = def.position;
		w.anchorRadius = 0;
	}
}

JNI(void, jniDestroyBall) (JNIEnv*, jobject)
{
	LOCKED();
	World& w = *s_world;
	if (!w.ball)
		return;
	w.lastBallPosition = w.ball->GetPosition();
	w.world->DestroyBody (w.ball);
	w.ball = nullptr;
	w.sinking = false;
}

JNI(void, jniAddWall) (JNIEnv*, jobject, jint, jint positionX, jint positionY, jint width, jint height, jboolean)
{
	LOCKED();
	float halfWidth = metres (width) / 2, halfHeight = metres (height) / 2;
	addBox (s_world->walls, toWorld (positionX, positionY) + b2Vec2 (halfWidth, -halfHeight), halfWidth, halfHeight);
}

static void addHole (jint x, jint y, jint radius, int type)
{
	LOCKED();
	s_world->holes.push_back (Hole { toWorld (x, y), metres (radius), type });
}

JNI(void, jniAddHole) (JNIEnv*, jobject, jint, jint positionX, jint positionY, jint radius)
{
	addHole (positionX, positionY, radius, PIECE_TYPE_HOLE);
}

JNI(void, jniAddGoal) (JNIEnv*, jobject, jint, jint positionX, jint positionY, jint radius)
{
	addHole (positionX, positionY, radius, PIECE_TYPE_GOAL);
}

JNI(void, jniAddRotationGroup) (JNIEnv*, jobject, jint id, jint rotationCenterX, jint rotationCenterY,
	jfloat angularVelocity, jfloat startingAngle, jint numSteps, jboolean repeatSteps)
{
	LOCKED();
	World& w = *s_world;
	if (id < 0)
		return;
	if ((size_t)id >= w.groups.size())
		w.groups.resize (id + 1);
	RotationGroup& group = w.groups[id];
	group = RotationGroup();
	group.pivot = toWorld (rotationCenterX, rotationCenterY);
	group.velocity = angularVelocity;
	group.startingAngle = startingAngle;
	group.angle = startingAngle;
	group.numSteps = std::min (std::max (0, (int)numSteps), 4);
	group.repeat = repeatSteps;
	b2BodyDef def;
	def.type = b2_kinematicBody;
	def.position = group.pivot;
	def.angle = (float)(startingAngle * DEG);
	group.body = w.world->CreateBody (&def);
}

JNI(void, jniSetRotationPatternStep) (JNIEnv*, jobject, jint groupId, jint stepIndex, jfloat velocity,
	jfloat degrees, jfloat duration)
{
	LOCKED();
	if (groupId >= 0 && (size_t)groupId < s_world->groups.size() && stepIndex >= 0 && stepIndex < 4)
		s_world->groups[groupId].steps[stepIndex] = PatternStep { velocity, degrees, duration };
}

JNI(void, jniAddWallToRotationGroup) (JNIEnv*, jobject, jint, jint groupId, jint positionX, jint positionY,
	jint width, jint height)
{
	LOCKED();
	if (groupId < 0 || (size_t)groupId >= s_world->groups.size() || !s_world->groups[groupId].body)
		return;
	RotationGroup& group = s_world->groups[groupId];
	float halfWidth = metres (width) / 2, halfHeight = metres (height) / 2;
	b2Vec2 centre = toWorld (positionX, positionY) + b2Vec2 (halfWidth, -halfHeight);
	addBox (group.body, centre - group.pivot, halfWidth, halfHeight);
}

JNI(void, jniResetRotationGroups) (JNIEnv*, jobject)
{
	LOCKED();
	resetGroups();
}

JNI(void, jniStep) (JNIEnv* env, jobject obj, jlong milliseconds)
{
	std::unique_lock<std::mutex> lock (s_lock);
	if (!s_world)
		return;
	jclass type = env->GetObjectClass (obj);
	jmethodID impulseContact = env->GetMethodID (type, "jniCallback_impulseContact", "(F)V");
	jmethodID impulseHole = env->GetMethodID (type, "jniCallback_impulseHole", "(F)V");
	jmethodID setScaling = env->GetMethodID (type, "jniCallback_setBallScalingFactor", "(I)V");
	jmethodID underBoard = env->GetMethodID (type, "jniCallback_ballUnderBoard", "(I)V");
	jmethodID updateAngles = env->GetMethodID (type, "jniCallback_updateRotationGroupAngles", "(IIIIIIIIII)V");
	jmethodID updatePosition = env->GetMethodID (type, "jniCallback_updateBallPosition", "(II)V");
	env->DeleteLocalRef (type);
	if (env->ExceptionCheck())
		return;

	// A callback runs without the lock; afterwards the step goes on only while the same world is
	// there and Java threw nothing.
	const unsigned generation = s_generation;
	auto call = [&] (jmethodID method, auto... args) -> bool
	{
		lock.unlock();
		env->CallVoidMethod (obj, method, args...);
		lock.lock();
		return !env->ExceptionCheck() && s_world && generation == s_generation;
	};

	s_world->accumulator = std::min (s_world->accumulator + milliseconds / 1000.0, MAX_CATCH_UP);
	while (s_world->accumulator + 1e-6 >= s_world->timeStep)   // 1000 ms are 60 steps of 1/60 s
	{
		World& w = *s_world;
		const float dt = w.timeStep;
		w.accumulator -= dt;

		if (w.ball && w.sinking)
		{
			// Drawn toward the centre so it arrives there when the sinking ends
			const Hole& hole = w.holes[w.sinkHole];
			float remaining = std::max (SINK_TIME - w.sinkTime, dt);
			w.ball->SetLinearVelocity ((1.0f / remaining) * (hole.centre - w.ball->GetPosition()));
		}
		driveGroups (dt);
		w.maxImpulse = 0;
		w.world->Step (dt, w.velocityIterations, w.positionIterations);
		w.clock += dt;
		if (w.ball)
			constrainBall();

		if (w.maxImpulse >= w.impulseThreshold && w.maxImpulse > 0 && !call (impulseContact, (jfloat)w.maxImpulse))
			return;

		for (size_t start = 0; start < w.groups.size(); start += 8)
		{
			jint angles[8] = {};
			int count = (int)std::min<size_t> (8, w.groups.size() - start);
			for (int i = 0; i < count; ++i)
				angles[i] = angleFixed (w.groups[start + i].angle);
			if (!call (updateAngles, (jint)count, (jint)start, angles[0], angles[1], angles[2], angles[3],
				angles[4], angles[5], angles[6], angles[7]))
				return;
		}

		if (w.ball && !w.underBoard && w.sinking)
		{
			w.sinkTime += dt;
			float progress = std::min (1.0f, w.sinkTime / SINK_TIME);
			if (!call (setScaling, (jint)std::lround ((1.0f - (1.0f - SUNK_SCALE) * progress) * FX)))
				return;
			if (progress >= 1.0f && w.ball && w.sinking)
			{
				w.sinking = false;
				w.underBoard = true;     // this ball sank; Java replaces it by the under-board one
				if (!call (underBoard, (jint)w.holes[w.sinkHole].type))
					return;
			}
		}
		else if (w.ball && !w.underBoard)
		{
			b2Vec2 position = w.ball->GetPosition();
			for (size_t i = 0; i < w.holes.size(); ++i)
			{
				if (b2Distance (position, w.holes[i].centre) >= w.holes[i].radius)
					continue;
				w.sinking = true;
				w.sinkHole = (int)i;
				w.sinkTime = 0;
				float impulse = w.ball->GetMass() * w.ball->GetLinearVelocity().Length();
				if (!call (impulseHole, (jfloat)impulse))
					return;
				break;
			}
		}

		if (w.ball)
		{
			b2Vec2 position = w.ball->GetPosition();
			if (!call (updatePosition, toFixed (position.x), toFixed (-position.y)))
				return;
		}
	}
}

JNI(jint, jniGetBallPositionX) (JNIEnv*, jobject)
{
	LOCKED(0);
	return toFixed ((s_world->ball ? s_world->ball->GetPosition() : s_world->lastBallPosition).x);
}

JNI(jint, jniGetBallPositionY) (JNIEnv*, jobject)
{
	LOCKED(0);
	return toFixed (-(s_world->ball ? s_world->ball->GetPosition() : s_world->lastBallPosition).y);
}

JNI(jint, jniGetBallVelocityX) (JNIEnv*, jobject)
{
	LOCKED(0);
	return s_world->ball ? toFixed (s_world->ball->GetLinearVelocity().x) : 0;
}

JNI(jint, jniGetBallVelocityY) (JNIEnv*, jobject)
{
	LOCKED(0);
	return s_world->ball ? toFixed (s_world->ball->GetLinearVelocity().y) : 0;
}

JNI(void, jniSetBallVelocity) (JNIEnv*, jobject, jint x, jint y)
{
	LOCKED();
	if (s_world->ball)
		s_world->ball->SetLinearVelocity (b2Vec2 (metres (x), metres (y)));
}

JNI(void, jniSetBallPosition) (JNIEnv*, jobject, jint x, jint y)
{
	LOCKED();
	if (s_world->ball)
		s_world->ball->SetTransform (toWorld (x, y), s_world->ball->GetAngle());
}

JNI(void, jniSetGravity) (JNIEnv*, jobject, jfloat x, jfloat y)
{
	LOCKED();
	s_world->world->SetGravity (b2Vec2 (x, y));
}

JNI(jfloat, jniGetPhysicsClock) (JNIEnv*, jobject)
{
	LOCKED(0.0f);
	return (jfloat)s_world->clock;
}

JNI(void, jniResetPhysicsClock) (JNIEnv*, jobject)
{
	LOCKED();
	s_world->clock = 0;
}

JNI(jboolean, jniGetTouchedWall) (JNIEnv*, jobject)
{
	LOCKED(JNI_FALSE);
	return s_world->touchedWall ? JNI_TRUE : JNI_FALSE;
}

JNI(void, jniResetTouchedWall) (JNIEnv*, jobject)
{
	LOCKED();
	s_world->touchedWall = false;
}

JNI(jint, jniGetBoardWidth) (JNIEnv*, jobject)
{
	LOCKED(0);
	return s_world->width;
}

JNI(jint, jniGetBoardHeight) (JNIEnv*, jobject)
{
	LOCKED(0);
	return s_world->height;
}

JNI(void, jniSetTimeStep) (JNIEnv*, jobject, jfloat timeStep)
{
	LOCKED();
	if (timeStep > 0)
		s_world->timeStep = timeStep;
}
